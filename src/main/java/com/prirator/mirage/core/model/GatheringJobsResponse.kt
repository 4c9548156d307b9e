/*
 * Wraps a list of jobs in a serializable object under the field jobs.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
data class GatheringJobsResponse(val jobs: List<GatheringJob>)
