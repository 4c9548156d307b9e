package com.prirator.mirage.ui.onboarding

/** What the onboarding photo step's two actions do. */
class ProfilePhotoActions(val takePhoto: () -> Unit, val choosePhoto: () -> Unit)
