/*
 * File-private enum with three constants, Menu, Area and Times.
 */
package com.prirator.mirage.ui.events.page

internal enum class EditPart { Menu, Area, Times }
