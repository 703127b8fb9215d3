/*
 * Function object that ignores the item it receives and returns null.
 */
package com.dalrarel.todomanager.ui.screens

class DefaultItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any) = null
}
