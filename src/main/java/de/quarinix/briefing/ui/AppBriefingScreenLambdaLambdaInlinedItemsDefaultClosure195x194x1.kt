/*
 * A single shared function object that returns null for every argument, including null.
 */
package de.quarinix.briefing.ui

object AppBriefingScreenLambdaLambdaInlinedItemsDefaultClosure195x194x1 : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
