/*
 * Models the JSON error envelope as nested serializable classes.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

/** The error envelope: `{"error": {"code": "...", "message": "..."}}`. */
@Serializable
data class ApiErrorBody(val error: Detail) {
	/**
	 * Both fields lack defaults, so decoding fails when either is missing.
	 */
	@Serializable
	data class Detail(val code: String, val message: String)
}
