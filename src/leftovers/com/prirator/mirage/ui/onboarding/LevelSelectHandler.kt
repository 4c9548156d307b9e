package com.prirator.mirage.ui.onboarding

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prirator.mirage.core.model.Level
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Wraps the `CrewJoinedScreen` level selection as a `(Level) -> Unit` callback.
 */
fun levelSelectHandler(
    scope: CoroutineScope,
    selectedLevel: MutableState<Level>,
    levelError: MutableState<String?>,
    levelJob: MutableState<Job?>,
    onSetLevel: suspend (Level) -> Unit,
    savedLevel: State<Level>,
): (Level) -> Unit = { level -> crewJoinedScreenSelectLevel(scope, selectedLevel, levelError, levelJob, onSetLevel, savedLevel, level) }
