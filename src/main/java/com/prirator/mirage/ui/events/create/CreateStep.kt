/*
 * File-private enum of four create steps: Where, Area, When, People.
 */
package com.prirator.mirage.ui.events.create

internal enum class CreateStep { Where, Area, When, People }
