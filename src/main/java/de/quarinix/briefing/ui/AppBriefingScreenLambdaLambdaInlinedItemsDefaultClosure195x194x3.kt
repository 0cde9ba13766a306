/*
 * Turns a per-item content-type function into an index-based one; the result may be null.
 */
package de.quarinix.briefing.ui

import de.quarinix.briefing.BriefingMeta

class AppBriefingScreenLambdaLambdaInlinedItemsDefaultClosure195x194x3(
    private val contentType: (BriefingMeta) -> Any?,
    private val items: List<BriefingMeta>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
