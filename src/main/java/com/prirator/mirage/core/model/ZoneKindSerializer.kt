/*
 * Binds ZoneKind to LenientEnumSerializer, passing its serial name, every entry and `area` as the
 * third argument.
 */
package com.prirator.mirage.core.model

object ZoneKindSerializer :
    LenientEnumSerializer<ZoneKind>("ZoneKind", ZoneKind.entries, ZoneKind.area)
