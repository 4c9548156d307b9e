/*
 * Two-state motion value, used by MotionStep's optional change field.
 */
package com.prirator.mirage.core

enum class Motion { Moving, Still }
