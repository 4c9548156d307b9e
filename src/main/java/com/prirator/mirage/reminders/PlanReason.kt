/*
 * Lists five reasons; declaration order fixes each constant's ordinal.
 */
package com.prirator.mirage.reminders

enum class PlanReason {
    Save,
    Fix,
    Exit,
    Launch,
    Schedule,
}
