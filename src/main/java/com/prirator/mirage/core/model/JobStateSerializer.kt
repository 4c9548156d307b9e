/*
 * Binds JobState to the lenient decoder, falling back to other on unknown names.
 */
package com.prirator.mirage.core.model

object JobStateSerializer : LenientEnumSerializer<JobState>("JobState", JobState.entries, JobState.other)
