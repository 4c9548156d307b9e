/*
 * Immutable pair of strings that holds a permission band's title and detail text.
 */
package com.prirator.mirage.ui.shell

data class PermissionBandCopy(
    val title: String,
    val detail: String,
)
