package com.prirator.mirage.ui.onboarding

/** Position of the onboarding step bar: the current step out of the total. */
data class StepBarPosition(val current: Int, val total: Int)
