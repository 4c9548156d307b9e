/*
 * Shows a friend's shared festival day by fetching it by day id and token, or by reusing a share
 * the caller already holds, and then listing its sets. The fetch runs in a keyed effect that
 * writes the loading, error and loaded state. The render reads that state in a fixed order: loaded
 * content first, then a spinner, then an error with a retry button. It resolves the shared ids
 * against the local schedule index and compares them with the viewer's saved sets for the "Save
 * all" button. Save failures reach a snackbar through a counter that restarts a second effect.
 */
package com.prirator.mirage.ui.schedule

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.prirator.mirage.LocalAppServices
import com.prirator.mirage.core.logic.ScheduleIndex
import com.prirator.mirage.core.model.FestivalSet
import com.prirator.mirage.core.model.SavedDayShare
import com.prirator.mirage.data.ApiError
import com.prirator.mirage.ui.components.Avatar
import com.prirator.mirage.ui.components.EmptyState
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.LocalBottomBarInset
import com.prirator.mirage.ui.glass.mirageGlassScrollTracking
import com.prirator.mirage.ui.shell.openInBrowser
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import java.util.concurrent.CancellationException

/**
 * A friend's day program: the fetched [SavedDayShare] rendered inside the
 * normal schedule frame.
 *
 * When the share link is not found (404), the link is opened in the browser
 * and the screen goes back. Every other failure (offline, 5xx) shows a
 * retryable message.
 *
 * Read-only: "Save all" adds the shared sets to the viewer's own saved sets.
 */
@Composable
fun SharedDayView(
    route: ScheduleRoute.SharedDayRoute,
    context: ScheduleContext,
    share: SavedDayShare?,
    onLoaded: (SavedDayShare) -> Unit,
) {
    val services = LocalAppServices.current
    val androidContext = LocalContext.current
    val festivalId = context.pack.id
    // Keying these on route resets them when another shared day opens. Seeding from share skips
    // the network fetch entirely when the caller already passes the data.
    var loaded by remember(route) { mutableStateOf(share) }
    var isLoading by remember(route) { mutableStateOf(share == null) }
    var loadError by remember(route) { mutableStateOf<String?>(null) }
    var retry by remember(route) { mutableIntStateOf(0) }
    // These two are not keyed on route, so a pending snackbar and the failure count survive a
    // route change.
    val snackbar = remember { SnackbarHostState() }
    var saveWriteFailures by remember { mutableIntStateOf(0) }

    // Each increment restarts this effect and shows one message. The initial 0 is skipped, so
    // nothing shows on first composition.
    LaunchedEffect(saveWriteFailures) {
        if (saveWriteFailures > 0) snackbar.showSnackbar("Couldn't save on this phone. Try again.")
    }

    // The effect restarts whenever retry is bumped by the error screen's button, or when the
    // festival or route changes.
    LaunchedEffect(festivalId, route, retry) {
        // When a share is already present, the effect does nothing. This covers both a
        // caller-supplied share and an earlier successful fetch.
        if (loaded != null) return@LaunchedEffect
        isLoading = true
        loadError = null
        try {
            val s = services.api.savedDayShare(festivalId = festivalId, dayId = route.dayId, shareToken = route.token)
            // Refresh the lineup when the shared day references an act/set the
            // local pack doesn't know. The freshest pack is read from `packs.pairs`,
            // falling back to the screen's index.
            val pack = services.packs.pairs.value[festivalId]
            // This index is used only to decide whether a refresh is needed. Rendering still uses
            // context.index.
            val index = pack?.let { ScheduleIndex(it.pack, it.schedule) } ?: context.index
            // If even one shared id is unknown locally, the schedule changes for this festival are
            // refreshed. If all ids resolve, no refresh is requested.
            if (s.setIds.any { index.setOrAct(it) == null }) services.packs.refreshScheduleChanges(festivalId)
            loaded = s
            onLoaded(s)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            // On a 404 the screen navigates away. The early return skips setting isLoading to
            // false, so the spinner stays until the screen goes back.
            if (e.status == 404) {
                openInBrowser(androidContext, route.url)
                context.back()
                return@LaunchedEffect
            }
            // A null exception message falls back to the same text the error screen also uses as
            // its own default.
            loadError = e.message ?: "Couldn't load this day."
        } catch (e: Exception) {
            loadError = e.message ?: "Couldn't load this day."
        }
        // This runs after a success or after any non-404 failure, which hands the render from the
        // spinner to the content or the error view.
        isLoading = false
    }

    val saved by services.savedSets.saved.collectAsState()
    // A festival with no saved entry yields an empty set, so every shared set then counts as
    // unsaved.
    val savedIds = saved[festivalId].orEmpty()
    // Copying the delegated state into a local val lets the null check in the when below
    // smart-cast it.
    val current = loaded

    // Resolved locally from the active festival pack: the share only carries ids.
    val sets = remember(current, context.index) { current?.let { sharedDaySets(it.setIds, context.index) } ?: emptyList() }
    // For example, if the resolved ids are a, a, b, c and c is already saved, sets holds a, b, c
    // after distinct(), so the count is 2 and the button reads "Save all". At 0 the button reads
    // "All saved" and is disabled.
    val unsavedCount = sets.count { it.id !in savedIds }

    val listState = rememberLazyListState()
    val bottomInset = LocalBottomBarInset.current

    Box(modifier = Modifier.fillMaxSize()) {
        // Branch order matters: loaded content wins even while isLoading is true. The else branch
        // is reached only when there is no share and loading has finished.
        when {
            current != null -> {
                // The label prefers the share's own day id and falls back to the route's day id.
                // If neither resolves, the raw day id string is shown.
                val dayLabel = context.index.dayLabel(current.dayId) ?: context.index.dayLabel(route.dayId) ?: current.dayId
                LazyColumn(
                    modifier = Modifier.fillMaxSize().mirageGlassScrollTracking(listState).statusBarsPadding(),
                    state = listState,
                    contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 32.dp + bottomInset),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // These fixed string keys, together with the "set_" prefix on rows, keep the
                    // lazy list's keys unique.
                    item(key = "back") { ScheduleBackHeader("Schedule", context.back) }
                    item(key = "header") {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Avatar(name = current.user.name, photoUrl = current.user.photoUrl, size = 48.dp)
                            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(sharedDayHeading(current.user.name, dayLabel), color = MirageColors.textPrimary, style = MirageType.title)
                                Text(context.pack.name, color = MirageColors.textSecondary, style = MirageType.detail)
                            }
                        }
                    }
                    if (sets.isNotEmpty()) {
                        item(key = "save_all") {
                            GlassButton(
                                title = if (unsavedCount > 0) "Save all" else "All saved",
                                icon = Icons.Rounded.Favorite,
                                primary = unsavedCount > 0,
                                enabled = unsavedCount > 0,
                                onClick = {
                                    val failuresBeforeSave = services.savedSets.writeError.value
                                    services.savedSets.saveAll(
                                        festivalId = festivalId,
                                        setIds = sets.map { it.id },
                                    )
                                    val failuresAfterSave = services.savedSets.writeError.value
                                    if (failuresAfterSave != null && failuresAfterSave !== failuresBeforeSave) {
                                        // A failure counts only when writeError, read right after
                                        // saveAll returns, is non-null and a different object from
                                        // the one read before. A pre-existing, unchanged error is
                                        // not reported again.
                                        saveWriteFailures++
                                    }
                                },
                            )
                        }
                        // The "set_" prefix keeps a set id from colliding with the fixed keys such
                        // as "back" or "save_all".
                        items(sets, key = { "set_${it.id}" }) { set ->
                            SetRow(
                                set = set,
                                ctx = context,
                            )
                        }
                    } else {
                        // This branch also covers a share whose ids all failed to resolve in the
                        // local index, not just an empty share.
                        item(key = "empty") {
                            EmptyState(
                                icon = Icons.Rounded.FavoriteBorder,
                                title = "Nothing saved for $dayLabel.",
                                detail = null,
                            )
                        }
                    }
                }
            }
            isLoading -> {
                Column(modifier = Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 20.dp).padding(top = 8.dp, bottom = 32.dp + bottomInset)) {
                    // The back header stays visible while loading, so the viewer can leave before
                    // the fetch finishes.
                    ScheduleBackHeader("Schedule", context.back)
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = MirageColors.pearl)
                    }
                }
            }
            else -> {
                // This error view appears only after a non-404 failure, because a 404 leaves the
                // screen instead.
                Column(modifier = Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 20.dp).padding(top = 8.dp, bottom = 32.dp + bottomInset)) {
                    ScheduleBackHeader("Schedule", context.back)
                    Column(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(loadError ?: "Couldn't load this day.", color = MirageColors.amber, textAlign = TextAlign.Center, style = MirageType.detail)
                        // Bumping retry restarts the fetch effect above. That effect clears
                        // loadError and sets isLoading back to true before fetching.
                        GlassButton("Try again", onClick = { retry++ })
                    }
                }
            }
        }

        // The host is declared after the content inside the Box, so it draws on top. Its bottom
        // padding keeps it clear of the bottom bar.
        SnackbarHost(
            hostState = snackbar,
            modifier = Modifier.align(Alignment.BottomCenter).padding(horizontal = 16.dp).padding(bottom = 16.dp + bottomInset),
        )
    }
}

/** The sets of a shared day, resolved offline from the given index, without
 *  duplicates, ordered by start time (unscheduled last), then by id. */
internal fun sharedDaySets(setIds: List<String>, index: ScheduleIndex): List<FestivalSet> =
    setIds.distinct()
        .mapNotNull { index.setOrAct(it) }
        .sortedWith(
            compareBy<FestivalSet> { it.startsAt == null }
                .thenBy { it.startsAt }
                .thenBy { it.id },
        )

/** Heading for a shared-day list: it names the sharer (`user.name`), not the viewer. */
internal fun sharedDayHeading(userName: String, dayLabel: String): String =
    "$userName's $dayLabel"
