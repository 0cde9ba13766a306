package de.quarinix.briefing

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Stripe-Kasse starten: erzeugt eine Checkout-Session am Backend und liefert
 *  deren Weiterleitungs-URL (`redirect_url`). Provider ist fest "stripe". */
internal class BriefingApiBillingCheckoutClosure2(
    private val plan: String,
    private val api: BriefingApi,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        val body = JSONObject().put("plan", plan).put("provider", "stripe").toString()
        val resp = api.request("POST", "/api/billing/checkout", body)
        return JSONObject(resp).getString("redirect_url")
    }
}
