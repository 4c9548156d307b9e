/*
 * String names of repair sources. A push source is "push " followed by its type, which is why
 * repairMayStart matches pushes by prefix rather than by set membership.
 */
package com.prirator.mirage.location

/** The delivery boundary that requested a geofence repair. */
object RepairSource {
    const val GEOFENCE = "geofence"
    const val GEOFENCE_ERROR = "geofence error"
    const val SERVICE_DESTROYED = "service destroyed"
    const val PUSH = "push "
    const val WORKER = "worker"
    const val EVENT_WINDOW = "event window"
    const val BOOT = "boot"
    const val PACKAGE_REPLACED = "package replaced"
    const val OPEN = "open"

    /** The source for a push of the given [type]. */
    fun push(type: String?): String = PUSH + type
}
