/*
 * Binds TraceKind to the shared LenientEnumSerializer, passing its serial name, every entry and
 * `unknown`.
 */
package com.prirator.mirage.core.model

object TraceKindSerializer :
    LenientEnumSerializer<TraceKind>("TraceKind", TraceKind.entries, TraceKind.unknown)
