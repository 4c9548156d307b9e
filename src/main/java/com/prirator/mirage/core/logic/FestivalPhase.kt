package com.prirator.mirage.core.logic

/** Where in its dates a festival is. */
enum class FestivalPhase { Upcoming, Live, Ended }
