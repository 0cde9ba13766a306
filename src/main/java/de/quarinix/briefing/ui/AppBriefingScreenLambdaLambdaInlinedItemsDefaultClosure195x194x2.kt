/*
 * Turns a per-item key function into an index-based one: invoke(i) returns key(items[i]).
 */
package de.quarinix.briefing.ui

import de.quarinix.briefing.BriefingMeta

class AppBriefingScreenLambdaLambdaInlinedItemsDefaultClosure195x194x2(
    private val key: (BriefingMeta) -> Any,
    private val items: List<BriefingMeta>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
