/*
 * Chooses which schedule screen to compose for the current route, and falls back to root when
 * there is no route. When a route's ids no longer resolve in ctx.index, nothing is shown and
 * ctx.back() is called from a LaunchedEffect. The already loaded shared-day payload is forwarded
 * only to the route it was loaded for.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.prirator.mirage.core.model.SavedDayShare
import com.prirator.mirage.telemetry.Telemetry

@Composable
fun ScheduleNavigation(
    route: ScheduleRoute?,
    ctx: ScheduleContext,
    sharedDay: Pair<ScheduleRoute.SharedDayRoute, SavedDayShare>? = null,
    onSharedDayLoaded: (ScheduleRoute.SharedDayRoute, SavedDayShare) -> Unit = { _, _ -> },
    root: @Composable () -> Unit,
) {
    when (route) {
        null -> root()
        is ScheduleRoute.ArtistRoute -> {
            val artist = ctx.index.artistsById[route.artistId]
            val set = route.setId?.let(ctx.index::setOrAct)
            // A set id, when present, must also resolve. ArtistRoute(a, null) shows the artist
            // alone, but ArtistRoute(a, s) with an unknown s goes back.
            if (artist != null && (route.setId == null || set != null)) {
                LaunchedEffect(route) { if (set != null) Telemetry.log("screen", mapOf("screen" to "set")) }
                ArtistView(artist, set, ctx)
            } else {
                // This is keyed on route, so back runs once per unresolved route rather than on
                // every recomposition.
                LaunchedEffect(route) { ctx.back() }
            }
        }
        is ScheduleRoute.SetRoute -> {
            val set = ctx.index.setOrAct(route.setId)
            if (set != null) {
                LaunchedEffect(route) { Telemetry.log("screen", mapOf("screen" to "set")) }
                // Artists tapped from a set open without a set id.
                SetDetailView(set, ctx) { artist ->
                    ctx.push(ScheduleRoute.ArtistRoute(artist.id))
                }
            } else {
                LaunchedEffect(route) { ctx.back() }
            }
        }
        ScheduleRoute.Search -> SearchScreen(ctx)
        is ScheduleRoute.SharedDayRoute -> SharedDayView(
            route,
            ctx,
            // Only reuse the already loaded share when it belongs to this route.
            sharedDay?.takeIf { it.first == route }?.second,
        ) { onSharedDayLoaded(route, it) }
    }
}
