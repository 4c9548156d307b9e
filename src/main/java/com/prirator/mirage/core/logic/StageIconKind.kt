package com.prirator.mirage.core.logic

/**
 * Which icon kind a stage cell renders.
 */
enum class StageIconKind { SUN, LEAF, HEXAGON, SPARKLES, WAVEFORM }
