/*
 * File-private enum with three constants: ResetLink, End and Delete.
 */
package com.prirator.mirage.ui.events.page

private enum class OwnerAction { ResetLink, End, Delete }
