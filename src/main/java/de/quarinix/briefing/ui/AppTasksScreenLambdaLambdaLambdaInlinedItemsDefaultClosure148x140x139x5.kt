package de.quarinix.briefing.ui

/** Default content type of the list items: none. */
object AppTasksScreenLambdaLambdaLambdaInlinedItemsDefaultClosure148x140x139x5 : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
