/*
 * Content-type lookup that returns null for every stage rail pair.
 */
package com.prirator.mirage.ui.schedule

object StageRailNullContentType : (Pair<String, String>) -> Any? {
    override fun invoke(item: Pair<String, String>): Any? = null
}
