/*
 * Lets the user pick where an event takes place and passes the chosen Coordinate to onNext. One
 * pin is kept in local state and comes from the caller's initial pin, from the user's own position
 * when no pin is down yet, from a long press on the map, or from a geocoder search result. Search
 * state moves from Idle to Running to Found or Failed, and that state decides which hint or result
 * list appears under the search field. Each lookup runs on the composition's coroutine scope, with
 * the geocoder's callback turned into a suspend call.
 */
package com.prirator.mirage.ui.events.create

import android.location.Address
import android.location.Geocoder
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.model.Coordinate
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.events.map.MapFocus
import com.prirator.mirage.ui.events.map.MapPin
import com.prirator.mirage.ui.events.map.RealWorldMap
import com.prirator.mirage.ui.shell.GlassTextField
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Largest number of places asked of the geocoder per search, so the result list holds at most five
 * rows.
 */
private const val SEARCH_RESULTS = 5

@Composable
fun WhereStep(
    pin: Coordinate?,
    onBack: () -> Unit,
    onNext: (Coordinate) -> Unit,
) {
    val context = LocalContext.current
    // Tied to this composition, so a lookup launched here is cancelled when WhereStep leaves the
    // screen.
    val scope = rememberCoroutineScope()
    // GPS only biases where the picker *opens*. The pin is whatever the user last
    // tapped or searched.
    val services = LocalAppServices.current
    // Stays null until the location service has a position, which the effect below waits for.
    val own by services.location.coordinate.collectAsState()
    // Keyed on Unit, so it reports true once on entry, and onDispose reports false on exit,
    // keeping the two calls paired.
    DisposableEffect(Unit) {
        services.location.positionScreenShown(true)
        onDispose { services.location.positionScreenShown(false) }
    }

    // Seeded from pin only on first composition, so a later change to the pin argument does not
    // reset what the user picked.
    var picked by remember { mutableStateOf(pin) }
    // Stays null when there is no initial pin, so nothing is recentred until a position or a pick
    // arrives.
    var focus by remember {
        mutableStateOf(pin?.let { MapFocus.On(it) })
    }
    var query by remember { mutableStateOf("") }
    var search by remember { mutableStateOf<Search>(Search.Idle) }
    var lookup by remember { mutableStateOf<Job?>(null) }

    // Does nothing for blank input, so "   " leaves the current hint or result list as it was.
    fun runSearch() {
        val text = query.trim()
        if (text.isEmpty()) return
        // Without a geocoder on the phone, say so and leave the map to work on its own.
        if (!Geocoder.isPresent()) {
            search = Search.Failed("Search isn't available on this phone. Tap the map to drop the pin.")
            return
        }
        search = Search.Running
        // The finished lookup always replaces search with Found or Failed, never back to Running.
        lookup?.cancel()
        lookup = scope.launch { search = geocode(Geocoder(context), text) }
    }

    // Open over the user's own position, but only while no pin is down yet.
    LaunchedEffect(own == null) {
        // The key is own == null, not own, so this runs at start and again only when a position
        // first appears; a later move from one fix to another does not re-run it or pull the pin
        // along.
        val current = own ?: return@LaunchedEffect
        if (picked == null) {
            picked = current
            focus = MapFocus.On(current)
        }
    }

    StepFrame(
        title = "Where?",
        onBack = onBack,
        content = {
            Box(Modifier.fillMaxSize()) {
                // A long press moves the pin but leaves focus alone, so the map does not jump
                // while the user places it.
                RealWorldMap(
                    modifier = Modifier.fillMaxSize(),
                    focus = focus,
                    ownLocation = own,
                    pins = listOfNotNull(picked?.let { MapPin("pin", it) }),
                    onLongPress = { picked = it },
                )
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp)
                            .align(Alignment.TopCenter),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    GlassCard(cornerRadius = 14.dp, modifier = Modifier.fillMaxWidth()) {
                        GlassTextField(
                            value = query,
                            onValueChange = { query = it },
                            placeholder = "Search for a place",
                            onDone = ::runSearch,
                        )
                    }
                    // Copied into a local val because search is a delegated var and cannot be
                    // smart-cast to Found or Failed.
                    when (val results = search) {
                        Search.Idle -> Unit
                        Search.Running -> Hint("Searching…")
                        is Search.Failed -> Hint(results.message)
                        is Search.Found ->
                            if (results.places.isEmpty()) {
                                Hint("Nothing found. Try another name, or tap the map to drop the pin.")
                            } else {
                                GlassCard(cornerRadius = 6.dp, modifier = Modifier.fillMaxWidth()) {
                                    Column {
                                        results.places.forEach { place ->
                                            val at = Coordinate(place.latitude, place.longitude)
                                            Text(
                                                text = label(place),
                                                style = MirageType.body,
                                                color = MirageColors.textPrimary,
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .clickable {
                                                        // Moves the pin and recentres on it, and resetting
                                                        // search to Idle closes the result list.
                                                        picked = at
                                                        focus = MapFocus.On(at)
                                                        search = Search.Idle
                                                    }
                                                    .padding(horizontal = 10.dp, vertical = 12.dp),
                                            )
                                        }
                                    }
                                }
                            }
                    }
                }
            }
        },
        bottom = {
            Text(
                text =
                    if (picked == null) {
                        "Tap the map to drop the pin."
                    } else {
                        "The pin is where your event is. Tap the map to move it."
                    },
                style = MirageType.detail,
                color = MirageColors.textSecondary,
            )
            GlassButton(
                title = "Next",
                primary = true,
                enabled = picked != null,
                onClick = { picked?.let(onNext) },
            )
        },
    )
}

@Composable
private fun Hint(text: String) {
    GlassCard(cornerRadius = 14.dp, modifier = Modifier.fillMaxWidth()) {
        Text(text, style = MirageType.detail, color = MirageColors.textSecondary)
    }
}

/**
 * Joins name, town or region, and country, dropping repeats: "Paris", "Paris", "France" gives
 * "Paris, France". When all three are null the first address line is used instead, or an empty
 * string.
 */
private fun label(place: Address): String =
    listOfNotNull(place.featureName, place.locality ?: place.adminArea, place.countryName)
        .distinct()
        .joinToString(", ")
        .ifEmpty { place.getAddressLine(0) ?: "" }

/**
 * Runs the geocoder's listener-based name lookup as a suspending call and
 * reports failures through [Geocoder.GeocodeListener.onError].
 */
private suspend fun geocode(
    geocoder: Geocoder,
    query: String,
): Search =
    suspendCancellableCoroutine { cont ->
        geocoder.getFromLocationName(
            query,
            SEARCH_RESULTS,
            object : Geocoder.GeocodeListener {
                // Only places with both latitude and longitude are kept, so each row can become a
                // Coordinate. A result with none left shows the nothing-found hint.
                override fun onGeocode(addresses: MutableList<Address>) {
                    // Only places we can drop a pin on.
                    cont.resume(Search.Found(addresses.filter { it.hasLatitude() && it.hasLongitude() }))
                }

                // The geocoder's own message is dropped, and the user always sees the same text
                // pointing them to the map.
                override fun onError(errorMessage: String?) {
                    cont.resume(Search.Failed("Search didn't work. Tap the map to drop the pin."))
                }
            },
        )
    }
