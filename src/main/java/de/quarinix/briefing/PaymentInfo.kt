/*
 * Holds payment-required details: a message, euro spending and budget amounts, and a reason.
 */
package de.quarinix.briefing

data class PaymentInfo(
  val message: String,
  val spentEur: Double,
  val freeBudgetEur: Double,
  val spentMonthEur: Double = 0.0,
  val monthlyBudgetEur: Double = 1.0,
  val reason: String = "free_tier",
)
