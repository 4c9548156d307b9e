package com.prirator.mirage.location

/** What a reconciliation asks of the service. */
enum class ServiceAction { Start, Stop, None }
