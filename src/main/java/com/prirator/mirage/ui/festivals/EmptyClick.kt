/*
 * A single shared click handler whose invoke does nothing and returns Unit.
 */
package com.prirator.mirage.ui.festivals

internal object EmptyClick : () -> Unit {
    override fun invoke() {
    }
}
