/*
 * Maps an index to contentType of that list item; an out-of-range index throws.
 */
package com.dalrarel.todomanager.ui.screens

class LambdaContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
