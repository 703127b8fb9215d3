/*
 * A function that ignores its item and always returns null.
 */
package com.dalrarel.todomanager.ui.screens

private object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
