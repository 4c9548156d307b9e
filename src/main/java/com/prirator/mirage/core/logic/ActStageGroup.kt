package com.prirator.mirage.core.logic

import com.prirator.mirage.core.model.Act
import com.prirator.mirage.core.model.LineupStage

/** Acts grouped under one shared stage heading; a null stage means no stage is known. */
data class ActStageGroup(val stage: LineupStage?, val acts: List<Act>)
