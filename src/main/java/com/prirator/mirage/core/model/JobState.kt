/*
 * Job states, serialized by name; unknown names decode to the other entry.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable(with = JobStateSerializer::class)
enum class JobState { queued, running, ready, failed, dropped, other }
