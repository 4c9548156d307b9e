package com.prirator.mirage.ui.onboarding

import androidx.compose.runtime.MutableIntState

import com.prirator.mirage.core.model.Group

/** Whether the joined crews grew past the count captured at entry. */
private suspend fun crewCountGrew(list: List<Group>, crewCountAtEntry: MutableIntState) =
  list.size > crewCountAtEntry.intValue
