/*
 * Resolves an index to a key by applying key to items[index].
 */
package com.dalrarel.todomanager.ui.screens

class LambdaItemKeyByIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
