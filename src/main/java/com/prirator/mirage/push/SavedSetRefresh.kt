/*
 * Holds two optional PackPair values, held and refreshed; either may be null.
 */
package com.prirator.mirage.push

import com.prirator.mirage.data.PackPair

data class SavedSetRefresh(val held: PackPair?, val refreshed: PackPair?)
