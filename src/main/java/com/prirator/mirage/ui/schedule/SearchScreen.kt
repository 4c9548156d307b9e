/*
 * Renders the schedule search screen: a pill text field, a Cancel action and a results list split
 * into artist, set and stage cards. Each keystroke writes `query`, which is matched against a
 * search index built once per schedule index. `ScheduleSearch.results` then ranks those matches
 * using the clock, the user's coordinate, the on-grounds flag and whether distances are shown. A
 * blank query shows a prompt and an empty result shows `EmptyState`; otherwise a `LazyColumn`
 * emits captioned sections, with one private row composable per hit type. Taps go through
 * `ScheduleContext`: `push` for artists and sets, `showOnMap` for placed stages, and `back` for
 * Cancel.
 */
package com.prirator.mirage.ui.schedule

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirator.mirage.core.logic.ArtistSearchHit
import com.prirator.mirage.core.logic.LineupByTime
import com.prirator.mirage.core.logic.ScheduleFormatters
import com.prirator.mirage.core.logic.ScheduleSearch
import com.prirator.mirage.core.logic.ScheduleSearchIndex
import com.prirator.mirage.core.logic.SearchResults
import com.prirator.mirage.core.logic.SetSearchHit
import com.prirator.mirage.core.logic.StageSearchHit
import com.prirator.mirage.core.model.SetKind
import com.prirator.mirage.core.model.Stage
import com.prirator.mirage.data.PackStore
import com.prirator.mirage.ui.components.EmptyState
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.components.LocalBottomBarInset
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.glass.mirageGlassScrollTracking
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

/**
 * Full-screen search over the schedule. Grouped sections — Artists, Sets, Stages. Glass pill input
 * + Cancel button; a blank query shows a prompt; no results → [EmptyState].
 */
@Composable
fun SearchScreen(ctx: ScheduleContext) {
    // The index is captured once and used as the `remember` key below, so a new index object from
    // the context rebuilds the search index on the next composition.
    val index = ctx.index
    // Rebuilt only when the schedule index changes, not per keystroke.
    val searchIndex = remember(index) { ScheduleSearchIndex(ctx.index) }
    // Survives recreation (rotation); keyed by the pack id so it resets between festivals.
    var query by rememberSaveable(ctx.pack.id) { mutableStateOf("") }
    // Remembered so the same requester survives recompositions; it only works once the
    // `focusRequester` modifier on the text field has attached it to a node.
    val focusRequester = remember { FocusRequester() }
    // Keyed on `Unit`, so this runs once when the screen enters composition and never on later
    // recompositions. Effects run after composition is applied, so the text field already holds
    // the requester when focus is requested.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
    // Distances are requested only in the Live phase; the flag feeds the ranking call and is also
    // one of its `remember` keys.
    val showDistance = ctx.phase == PackStore.Phase.Live

    // Re-rank only when the ranking inputs change, not on every unrelated recomposition.
    val fuzzyMatches = remember(searchIndex, query) { searchIndex.match(query) }
    // Besides the matches, these keys include the clock, location and on-grounds flag. A tick of
    // `ctx.now` or a location update therefore re-ranks the same matches without any typing, while
    // unrelated context changes reuse the cached results.
    val results: SearchResults =
        remember(fuzzyMatches, ctx.now, ctx.userCoordinate, ctx.isOnGrounds, showDistance) {
            ScheduleSearch.results(
                searchIndex = searchIndex,
                matches = fuzzyMatches,
                now = ctx.now,
                userCoordinate = ctx.userCoordinate,
                isOnGrounds = ctx.isOnGrounds,
                isLive = showDistance,
            )
        }
    // Hoisted so the `LazyColumn` and `mirageGlassScrollTracking` observe the same scroll
    // position.
    val listState = rememberLazyListState()

    // The column stacks the input row above one of three mutually exclusive bodies. Each body
    // takes `weight(1f)`, so it fills whatever height the input row leaves.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .imePadding(), // lift above the keyboard so Cancel stays visible while typing
    ) {
        // Input row + a right-aligned Cancel.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(top = 10.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The pill takes all width the Cancel text does not use. The start padding is larger
            // than the end padding because, when text is present, the trailing 34dp clear button
            // supplies its own space.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .defaultMinSize(minHeight = 46.dp)
                    .mirageGlass(shape = CircleShape, style = GlassStyle.button)
                    .padding(start = 14.dp, end = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative, so it has a null content description and screen readers
                // skip it.
                Icon(
                    Icons.Rounded.Search,
                    contentDescription = null,
                    tint = MirageColors.textSecondary,
                    modifier = Modifier.size(18.dp),
                )
                // `query` is the single source of truth here. `onValueChange` writes it, which
                // recomposes the screen and recomputes `fuzzyMatches` through its `remember` key.
                // `ImeAction.Search` only sets the keyboard's action key.
                BasicTextField(
                    value = query,
                    onValueChange = { query = it },
                    singleLine = true,
                    textStyle = MirageType.body.copy(color = MirageColors.textPrimary),
                    cursorBrush = SolidColor(MirageColors.aqua),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(focusRequester),
                    decorationBox = { innerTextField ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            // The placeholder checks `isEmpty`, while the body below checks
                            // `isBlank`. A query of two spaces therefore hides the placeholder yet
                            // still shows the prompt instead of results.
                            if (query.isEmpty()) {
                                Text(
                                    "Artists, sets, stages, genres",
                                    style = MirageType.body,
                                    color = MirageColors.pearl.copy(alpha = 0.45f),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            // The inner field is drawn after the placeholder in the same `Box`, so
                            // the typed text and cursor sit on top of it, both aligned to the
                            // start.
                            innerTextField()
                        }
                    },
                )
                // The clear button exists only while there is text. Setting `query` to "" brings
                // back both the placeholder and the blank-query prompt.
                if (query.isNotEmpty()) {
                    IconButton(onClick = { query = "" }, modifier = Modifier.size(34.dp)) {
                        Icon(
                            Icons.Rounded.Close,
                            contentDescription = "Clear search",
                            tint = MirageColors.textSecondary,
                        )
                    }
                }
            }
            // Cancel sits right of the pill and dismisses the whole search.
            Box(
                modifier = Modifier
                    .defaultMinSize(minHeight = 44.dp)
                    .clickable(
                        role = Role.Button,
                        onClick = ctx.back,
                    )
                    .padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The tap target is the surrounding `Box`, with a 44dp minimum height. Its click
                // runs `ctx.back` directly.
                Text(
                    "Cancel",
                    style = MirageType.bodyMedium,
                    color = MirageColors.pearl,
                    maxLines = 1,
                )
            }
        }

        // Results are still computed for a blank query, but they are never shown. Whitespace-only
        // input such as "   " lands here rather than in the empty-results branch.
        if (query.isBlank()) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 28.dp, vertical = 24.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                Text(
                    "Search artists, sets, stages and genres.",
                    style = MirageType.body,
                    color = MirageColors.textSecondary,
                )
            }
        } else if (results.isEmpty) {
            // This branch is reached only for a non-blank query whose results report `isEmpty`.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The message echoes the trimmed query, so "  techno " is shown as "techno" inside
                // the quotes.
                EmptyState(
                    icon = Icons.Rounded.SearchOff,
                    title = "No matches",
                    detail = "Nothing in this schedule matches \"${query.trim()}\".",
                )
            }
        } else {
            // The bottom padding keeps the last rows clear of the bottom bar.
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .mirageGlassScrollTracking(listState),
                contentPadding = PaddingValues(
                    start = 20.dp,
                    end = 20.dp,
                    top = 4.dp,
                    bottom = 28.dp + LocalBottomBarInset.current,
                ),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Sections always appear in the order artists, sets, stages, and a caption is
                // emitted only when its list has hits. Keys carry a type prefix so an artist and a
                // set sharing id 7 become "artist_7" and "set_7". `LazyColumn` rejects duplicate
                // keys, so the same id twice in one list would fail.
                if (results.artists.isNotEmpty()) {
                    item(key = "section_artists") { SearchSectionCaption("Artists") }
                    items(results.artists, key = { "artist_${it.artist.id}" }) { hit ->
                        ArtistSearchRow(hit, ctx)
                    }
                }
                if (results.sets.isNotEmpty()) {
                    item(key = "section_sets") { SearchSectionCaption("Sets") }
                    items(results.sets, key = { "set_${it.set.id}" }) { hit ->
                        SetSearchRow(hit, ctx)
                    }
                }
                if (results.stages.isNotEmpty()) {
                    item(key = "section_stages") { SearchSectionCaption("Stages") }
                    // Stage keys use the hit's own id, with the same prefix scheme that keeps them
                    // apart from artist and set keys.
                    items(results.stages, key = { "stage_${it.id}" }) { hit ->
                        StageSearchRow(hit, ctx)
                    }
                }
            }
        }
    }
}

/** In-list section caption (e.g. "ARTISTS"), upper-cased. */
@Composable
private fun SearchSectionCaption(label: String) {
    // Kotlin's `uppercase()` is locale-independent, so "Artists" always becomes "ARTISTS"
    // regardless of device language.
    Text(
        label.uppercase(),
        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
        color = MirageColors.textSecondary,
        style = MirageType.detailMedium.copy(
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.9.sp,
        ),
    )
}

/** An artist — thumbnail, name (2 lines), then a sub line: the next set's day, time and stage, or the
 *  artist's genres when no set is scheduled. Whole row taps → artist detail; the heart saves their next set. */
@Composable
private fun ArtistSearchRow(hit: ArtistSearchHit, ctx: ScheduleContext) {
    // The zone is read once so it can key the `remember` below; the block reads
    // `ctx.pack.timeZone` again, which is the same value in that composition.
    val timeZone = ctx.pack.timeZone
    // With a next set, the sub line joins the day and time with a space, then adds the stage after
    // " · ", giving "Sat <time> · Main" for a day label "Sat" and stage "Main". With no next set,
    // it falls back to the artist's genres.
    val subline: String? = remember(hit, timeZone) {
        val next = hit.nextSet
        if (next != null) {
            val whenParts = buildList {
                hit.dayLabel?.let { add(it) }
                next.startsAt?.let { add(ScheduleFormatters.timeString(it, ctx.pack.timeZone)) }
            }
            // This is empty only when there is neither a day label nor a start time. The check
            // below then skips it, so no stray leading separator appears.
            val whenLabel = whenParts.joinToString(" ")
            val parts = buildList {
                if (whenLabel.isNotEmpty()) add(whenLabel)
                hit.stageName?.let { add(it) }
            }
            // With a next set but no day, time or stage, the result is null and the sub line row
            // is omitted. Genres are not used as a fallback in that case.
            parts.joinToString(" · ").ifEmpty { null }
        } else {
            // An empty genre list becomes null, so `joinToString` is skipped; ["House", "Techno"]
            // becomes "House · Techno".
            hit.artist.genres.ifEmpty { null }?.joinToString(" · ")
        }
    }
    // The whole card is one button that pushes the artist route by id; the friends and heart slots
    // are composed inside it.
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                role = Role.Button,
                onClick = { ctx.push(ScheduleRoute.ArtistRoute(hit.artist.id)) },
            ),
        horizontalPadding = 22.dp,
        verticalPadding = 14.dp,
        tag = "search_artist_${hit.artist.id}",
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 44.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Name, image URL, pack accent and asset resolver are passed through as-is for the
            // thumbnail to render.
            ArtistThumbnail(
                name = hit.artist.name,
                imageUrl = hit.artist.imageUrl,
                accentHex = ctx.pack.theme.accent,
                assetFile = ctx.assetFile,
            )
            // With no next set, both the friends and heart lambdas emit nothing, so an unscheduled
            // artist shows neither faces nor a save heart.
            TitleBesideFriends(
                10.dp,
                6.dp,
                title = {
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(
                            hit.artist.name,
                            style = MirageType.bodySemibold,
                            color = MirageColors.textPrimary,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        subline?.let {
                            // `tnum` selects tabular digits, so times line up across rows.
                            Text(
                                it,
                                style = MirageType.detail.copy(fontFeatureSettings = "tnum"),
                                color = MirageColors.textSecondary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                },
                friends = {
                    hit.nextSet?.let { next ->
                        SetFriendFaces(
                            set = next,
                            ctx = ctx,
                            avatarSize = 26.dp,
                        )
                    }
                },
                tail = {
                    hit.nextSet?.let { next ->
                        SaveHeart(
                            festivalId = ctx.pack.id,
                            setId = next.id,
                            modifier = Modifier.size(38.dp),
                        )
                    }
                },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/** A set — a 50dp time column (compact start, with the day label beneath), the title and a sub line
 *  (non-music kind label, artists when they differ from the title, stage), then friends and the heart. */
@Composable
private fun SetSearchRow(hit: SetSearchHit, ctx: ScheduleContext) {
    // `set` is read by the `remember` block, the click route, the time column and the heart.
    val set = hit.set
    // Only non-music kinds get a label; the artist list is skipped when it just repeats the title.
    val subline: String? = remember(hit) {
        // Parts appear in this order: kind label, artist names, then stage. The `remember` is
        // keyed on `hit` alone.
        val parts = buildList {
            if (set.kind != SetKind.music) add(ScheduleFormatters.kindLabel(set.kind))
            val artistText = hit.artistNames.joinToString(", ")
            // The comparison runs on the whole joined string. Artists ["DJ A"] with title "dj a"
            // are dropped, but ["A", "B"] with title "A" still show as "A, B".
            if (artistText.isNotEmpty() && !artistText.equals(set.title, ignoreCase = true)) {
                add(artistText)
            }
            hit.stageName?.let { add(it) }
        }
        // When all three parts are absent, the result is null and no sub line is drawn under the
        // title.
        parts.joinToString(" · ").ifEmpty { null }
    }
    // The route is chosen by `ScheduleRoute.forSet` from the set and the current index, not built
    // directly from the id.
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                role = Role.Button,
                onClick = { ctx.push(ScheduleRoute.forSet(set, ctx.index)) },
            ),
        horizontalPadding = 22.dp,
        verticalPadding = 14.dp,
        tag = "search_set_${set.id}",
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 44.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Untimed sets show their compact start dimmed.
            Column(
                modifier = Modifier.width(50.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // `softWrap` false with one line keeps the start on a single line within the 50dp
                // column; text wider than the column is clipped, not wrapped. The colour keys off
                // `startsAt` alone, so a null start dims whatever `compactStart` returns.
                Text(
                    ScheduleFormatters.compactStart(set, ctx.pack),
                    style = MirageType.bodySemibold.copy(fontSize = 15.sp, fontFeatureSettings = "tnum"),
                    color = if (set.startsAt != null) MirageColors.pearl else MirageColors.textSecondary,
                    softWrap = false,
                    maxLines = 1,
                )
                // Without a day label, the column holds only the start text.
                hit.dayLabel?.let {
                    Text(
                        it,
                        style = MirageType.detail,
                        color = MirageColors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Unlike artist rows, friends and the heart are always present here, because every set
            // hit has its own set id.
            TitleBesideFriends(
                10.dp,
                6.dp,
                title = {
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(
                            set.title,
                            style = MirageType.bodySemibold,
                            color = MirageColors.textPrimary,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        subline?.let {
                            Text(
                                it,
                                style = MirageType.detail,
                                color = MirageColors.textSecondary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                },
                friends = {
                    SetFriendFaces(
                        set = set,
                        ctx = ctx,
                        avatarSize = 26.dp,
                    )
                },
                tail = {
                    SaveHeart(
                        festivalId = ctx.pack.id,
                        setId = set.id,
                        modifier = Modifier.size(38.dp),
                    )
                },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/** A stage — icon (shared stageIcon map) + name + subtitle (distance, "Now X"). Tapping a placed stage
 *  opens the Map focused on it (`ctx.showOnMap`) and shows a trailing chevron; unplaced rows have no tap. */
@Composable
private fun StageSearchRow(hit: StageSearchHit, ctx: ScheduleContext) {
    // Fall back to a minimal Stage for the icon lookup when the index doesn't know the id.
    val stage = ctx.index.stagesById[hit.id] ?: Stage(hit.id, hit.name, null, 0.0, 0.0, "")
    // Keyed on `hit` only. A distance of 120 is passed to `formatDistance` as 120.0, and a current
    // set titled "Opening" adds "Now Opening". With neither present, the result is null.
    val subtitle: String? = remember(hit) {
        val parts = buildList {
            hit.distanceM?.let { add(LineupByTime.formatDistance(it.toDouble())) }
            hit.nowSet?.let { add("Now ${it.title}") }
        }
        parts.joinToString(" · ").ifEmpty { null }
    }
    // An unplaced stage gets a bare `Modifier`, so `then` adds nothing: no click, no ripple and no
    // button role for accessibility.
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (hit.placed) {
                    // The stage id is handed to `ctx.showOnMap`, which routes to the map.
                    Modifier.clickable(
                        role = Role.Button,
                        onClick = { ctx.showOnMap(hit.id) },
                    )
                } else {
                    Modifier
                },
            ),
        horizontalPadding = 22.dp,
        verticalPadding = 14.dp,
        tag = "search_stage_${hit.id}",
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 44.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon comes from `stage`, which may be the fallback built from only the hit's id
            // and name. The title below always uses `hit.name`.
            Icon(
                imageVector = stageIconVector(ScheduleFormatters.stageIcon(stage)),
                contentDescription = null,
                tint = MirageColors.aqua,
                modifier = Modifier.size(18.dp),
            )
            // The text column's weight pushes the optional chevron to the card's trailing edge.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    hit.name,
                    style = MirageType.bodySemibold,
                    color = MirageColors.textPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                subtitle?.let {
                    Text(
                        it,
                        style = MirageType.detail.copy(fontFeatureSettings = "tnum"),
                        color = MirageColors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // This repeats the `hit.placed` test that gates the click, so the chevron and
            // tappability stay in step; change both together.
            if (hit.placed) {
                Icon(
                    Icons.Rounded.ChevronRight,
                    contentDescription = null,
                    tint = MirageColors.textSecondary,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}
