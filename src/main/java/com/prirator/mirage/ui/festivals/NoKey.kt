/*
 * One shared instance that never reads its argument, so any value, including null, is accepted.
 */
package com.prirator.mirage.ui.festivals

// Default contentType lambda for items(): every item has a null content type.
object NoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
