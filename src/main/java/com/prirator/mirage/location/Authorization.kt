/*
 * The app's location authorization, read from the granted runtime permissions.
 */
package com.prirator.mirage.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

enum class Authorization {
    NotDetermined,
    Denied,
    WhenInUse,
    Always;

    companion object {
        /** Always with background location, WhenInUse with foreground only; ungranted is Denied once [asked]. */
        fun of(context: Context, asked: Boolean): Authorization {
            fun granted(permission: String) =
                context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
            return when {
                !granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION) ->
                    if (asked) Denied else NotDetermined
                granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION) -> Always
                else -> WhenInUse
            }
        }

        /** Whether precise (fine) location is granted. */
        fun precise(context: Context): Boolean =
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
}
