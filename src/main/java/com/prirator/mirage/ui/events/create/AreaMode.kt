/*
 * Declares a three-value area mode that is visible only within this file.
 */
package com.prirator.mirage.ui.events.create

private enum class AreaMode { Outline, Circle, Draw }
