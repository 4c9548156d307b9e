/*
 * Lists the four states a camera permission check can be in.
 */
package com.prirator.mirage.ui.onboarding

internal enum class CameraState { Checking, Granted, Denied, Unavailable }
