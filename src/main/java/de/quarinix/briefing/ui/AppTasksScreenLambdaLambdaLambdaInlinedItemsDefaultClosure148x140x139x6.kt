package de.quarinix.briefing.ui

import de.quarinix.briefing.Task

/** Maps a list index to the key of the task at that position. */
class AppTasksScreenLambdaLambdaLambdaInlinedItemsDefaultClosure148x140x139x6(
    private val key: (Task) -> Any,
    private val items: List<Task>,
) : (Int) -> Any {
    /**
     * index must lie within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
