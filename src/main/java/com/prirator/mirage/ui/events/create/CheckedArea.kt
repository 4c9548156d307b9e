package com.prirator.mirage.ui.events.create

import com.prirator.mirage.core.model.Area
import com.prirator.mirage.core.model.AreaInput
import com.prirator.mirage.core.model.AreaInputSerializer
import kotlinx.serialization.Serializable

/** An area input paired with the [Area] checked from it. */
@Serializable
data class CheckedArea(
  @Serializable(with = AreaInputSerializer::class) val input: AreaInput,
  val area: Area,
  val outline: Boolean = false,
)
