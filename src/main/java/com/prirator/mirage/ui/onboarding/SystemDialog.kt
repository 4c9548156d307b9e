package com.prirator.mirage.ui.onboarding

/**
 * A system dialog raised during onboarding.
 */
sealed interface SystemDialog {
    /** The notification-permission dialog. */
    data object Notifications : SystemDialog

    /** The Bluetooth dialog. */
    data object Bluetooth : SystemDialog

    /** The location-permission dialog. */
    data object Location : SystemDialog

    /**
     * The background-location dialog.
     *
     * @property allowAllTheTimeLabel the label of the dialog's "Allow all the time" option
     */
    data class BackgroundLocation(val allowAllTheTimeLabel: String) : SystemDialog

    /** The battery dialog. */
    data object Battery : SystemDialog
}
