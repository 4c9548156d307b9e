package com.prirator.mirage.core

/** The kinds of information that can be shared. */
enum class Shared { exactPosition, zone, age, history }
