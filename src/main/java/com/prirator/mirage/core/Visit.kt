package com.prirator.mirage.core

/** A maximal run of fixes that stayed in one zone. */
data class Visit(val zoneId: String?, val span: TimeSpan)
