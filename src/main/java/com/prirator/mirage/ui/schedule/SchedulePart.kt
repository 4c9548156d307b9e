/*
 * Declares four fixed constants that carry no data or behaviour.
 */
package com.prirator.mirage.ui.schedule

enum class SchedulePart { Now, Lineup, MySets, Friends }
