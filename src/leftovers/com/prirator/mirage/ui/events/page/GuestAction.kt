/*
 * File-private enum with two constants, Pause and Leave, in that order.
 */
package com.prirator.mirage.ui.events.page

private enum class GuestAction { Pause, Leave }
