/*
 * Function object that accepts any item and always returns null.
 */
package com.dalrarel.todomanager.ui.screens

class DefaultItemContentType : (Any) -> Nothing? {
    override fun invoke(item: Any) = null
}
