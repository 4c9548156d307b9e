/*
 * Supplies row-scoped composable content that shows the single text label "OK".
 */
package com.prirator.mirage.ui.shell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val TextButtonOkLabel: @Composable RowScope.() -> Unit = {
    Text("OK")
}
