package de.quarinix.briefing

/* ---------------------------- Abo ---------------------------------------- */

/** Kosten-/Abo-Status des Kontos. subscribed, plan und currentPeriodEnd sind
 * optional; trialEnds fehlt standardmaessig. */
data class BillingStatus(
    val billing: Boolean,
    val spentEur: Double,
    val freeBudgetEur: Double,
    val spentMonthEur: Double,
    val monthlyBudgetEur: Double,
    val overBudget: Boolean,
    val subscribed: Boolean?,
    val plan: String?,
    val currentPeriodEnd: String?,
    val blocked: Boolean,
    val reason: String?,
    val trialEnds: String? = null,
)
