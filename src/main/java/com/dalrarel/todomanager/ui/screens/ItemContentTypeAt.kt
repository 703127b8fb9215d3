/*
 * Maps a list index to the content type of that item using the supplied function.
 */
package com.dalrarel.todomanager.ui.screens

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = contentType(items[i])

}
