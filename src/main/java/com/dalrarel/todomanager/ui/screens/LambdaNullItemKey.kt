/*
 * A singleton item-key function that returns null for every item.
 */
package com.dalrarel.todomanager.ui.screens

object LambdaNullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
