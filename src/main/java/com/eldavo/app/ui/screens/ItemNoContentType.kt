/*
 * Returns null for every item, since its Nothing? return type allows no other value.
 */
package com.eldavo.app.ui.screens

private object ItemNoContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
