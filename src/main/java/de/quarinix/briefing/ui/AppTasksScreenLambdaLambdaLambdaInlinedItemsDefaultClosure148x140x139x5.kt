package de.quarinix.briefing.ui

/** Default content type of the list items: none. */
object AppTasksScreenLambdaLambdaLambdaInlinedItemsDefaultClosure148x140x139x5 : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null;
    }
}
