/*
 * Gives EndedBy the shared lenient serializer, passing all entries and other as the fallback.
 */
package com.prirator.mirage.core.model

object EndedBySerializer : LenientEnumSerializer<EndedBy>("EndedBy", EndedBy.entries, EndedBy.other)
