package com.prirator.mirage.core.model

import kotlinx.serialization.Serializable

/** Wrapper for `{ "festivals": [MyFestival, …] }`. */
@Serializable
data class MyFestivalsResponse(val festivals: List<MyFestival>)
