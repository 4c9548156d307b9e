/*
 * Unlike the job enums, the fallback here is acquaintances, an ordinary level.
 */
package com.prirator.mirage.core.model

object LevelSerializer : LenientEnumSerializer<Level>("Level", Level.entries, Level.acquaintances)
