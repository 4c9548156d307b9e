/*
 * Binds JobKind to the lenient decoder, so unrecognized kinds become other.
 */
package com.prirator.mirage.core.model

object JobKindSerializer : LenientEnumSerializer<JobKind>("JobKind", JobKind.entries, JobKind.other)
