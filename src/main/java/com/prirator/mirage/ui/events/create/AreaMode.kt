/*
 * Declares a three-value area mode that is visible only within this file.
 */
package com.prirator.mirage.ui.events.create

internal enum class AreaMode { Outline, Circle, Draw }
