/*
 * Looks up the item at an index and returns its key.
 */
package com.dalrarel.todomanager.ui.screens

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = key(items[i])

}
