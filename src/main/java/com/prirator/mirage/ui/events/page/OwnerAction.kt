/*
 * File-private enum with three constants: ResetLink, End and Delete.
 */
package com.prirator.mirage.ui.events.page

internal enum class OwnerAction { ResetLink, End, Delete }
