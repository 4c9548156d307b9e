/*
 * A shared object whose invoke has an empty body, so invoking it does nothing.
 */
package com.prirator.mirage.ui.festivals

internal object EmptyItemClick : () -> Unit {
    override fun invoke() {
    }
}
