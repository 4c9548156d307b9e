/*
 * Serializable artist record in which only bio and imageUrl may be null.
 */
package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Artist(val id: String, val name: String, val bio: String?, val imageUrl: String?, val genres: List<String>, val links: List<Link>)
