/*
 * Maps each quick choice to a switch body computed from a supplied instant and zone. On choices
 * set on to true and Off choices set it to false. A null expiry means the state holds until it
 * is changed by hand.
 */
package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.GatheringSwitch
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

/**
 * The timed-switch sheet's quick choices: the turn-on durations plus the turn-off durations and "off
 * until I turn it on". Each maps to the [GatheringSwitch] it produces; the label is what the sheet
 * shows. The time-relative [body] takes the injected now/zone so the mapping is unit-testable.
 */
enum class SwitchChoice(val label: String) {
    OnTwoHours("On for 2 hours"),
    OnFourHours("On for 4 hours"),
    OnUntilSixAm("Until 6 am"),
    OnUntilOff("Until I turn it off"),
    OffTonight("Off for tonight"),
    OffWeek("Off for a week"),
    OffUntilOn("Off until I turn it on");

    /** The switch body this choice sends: only `on` and the expiry vary. */
    fun body(now: Instant, zone: ZoneId): GatheringSwitch = when (this) {
        // The fixed durations add exact hours to the instant, so they do not depend on the zone.
        OnTwoHours -> GatheringSwitch(on = true, until = now.plus(Duration.ofHours(2)))
        OnFourHours -> GatheringSwitch(on = true, until = now.plus(Duration.ofHours(4)))
        // Both six-am choices take their expiry from EventLabels.nextSixAm.
        OnUntilSixAm -> GatheringSwitch(on = true, until = EventLabels.nextSixAm(now, zone))
        OnUntilOff -> GatheringSwitch(on = true, until = null)
        OffTonight -> GatheringSwitch(on = false, until = EventLabels.nextSixAm(now, zone))
        // A week is added in the zone's calendar, so across a daylight-saving shift the gap can
        // differ from 168 hours.
        OffWeek -> GatheringSwitch(on = false, until = now.atZone(zone).plusWeeks(1).toInstant())
        OffUntilOn -> GatheringSwitch(on = false, until = null)
    }
}
