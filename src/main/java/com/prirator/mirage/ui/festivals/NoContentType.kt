/*
 * One shared function that ignores its argument and always returns null.
 */
package com.prirator.mirage.ui.festivals

object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
