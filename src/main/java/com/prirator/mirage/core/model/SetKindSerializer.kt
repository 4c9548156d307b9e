/*
 * Binds SetKind to LenientEnumSerializer, passing its serial name, every entry and other.
 */
package com.prirator.mirage.core.model

object SetKindSerializer : LenientEnumSerializer<SetKind>("SetKind", SetKind.entries, SetKind.other)
