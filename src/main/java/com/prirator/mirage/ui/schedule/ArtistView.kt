/*
 * Renders an artist detail page in the schedule flow: a hero image or initials banner, the set the
 * route points at, genre chips, a bio, outbound links and every set the artist plays in the
 * current pack. All data comes through ScheduleContext, which supplies the index, watched set ids,
 * the current time, navigation callbacks and asset lookup. ArtistView reads these once per
 * composition and hands pieces to ArtistHero and the shared schedule components. Tapping a listed
 * set replaces the top route with the same artist plus that set's id, then scrolls the page to the
 * top so the new SetBlock comes into view.
 */
package com.prirator.mirage.ui.schedule

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.prirator.mirage.core.logic.ScheduleFormatters
import com.prirator.mirage.core.model.Artist
import com.prirator.mirage.core.model.FestivalSet
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.components.LocalBottomBarInset
import com.prirator.mirage.ui.glass.GlassParameters
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.glass.mirageGlassScrollTracking
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Builds the whole artist page. When set is non-null it is shown as a SetBlock above the chips.
 * When it is null that block is skipped and only the full set list below identifies sets.
 */
@Composable
fun ArtistView(artist: Artist, set: FestivalSet?, ctx: ScheduleContext) {
    // The Context is captured during composition because the link click lambdas run later, outside
    // composition, and need it to start an activity.
    val festivalContext = LocalContext.current
    val index = ctx.index
    val pack = index.pack
    // Only the keys of watchedBySetId are used, as a membership test for the watched checkmark.
    val watchedSetIds = ctx.watchedBySetId.keys
    val now = ctx.now
    // The list is recomputed only when the artist id or the index instance changes. A new index
    // object with identical contents still triggers a fresh lookup.
    val artistSets = remember(artist.id, index) { index.sets(artist.id) }
    // Null when there is no imageUrl, when assetFile yields null, or when the file is not on disk;
    // null switches ArtistHero to its gradient fallback. exists() is checked only once per
    // imageUrl, so a file written later is not noticed until imageUrl changes or the screen
    // recomposes from scratch.
    val iconFile = remember(artist.imageUrl) {
        artist.imageUrl?.let { ctx.assetFile(it) }?.takeIf { it.exists() }
    }
    // The same state drives the column scroll, the glass scroll tracking and the set-card click
    // handler that animates back to 0.
    val scrollState = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()

    // verticalScroll comes before the paddings, so the padding scrolls with the content. The
    // bottom padding adds LocalBottomBarInset so the last card can scroll clear of the bottom bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .mirageGlassScrollTracking(scrollState)
            .statusBarsPadding()
            .padding(horizontal = 20.dp)
            .padding(top = 8.dp, bottom = 32.dp + LocalBottomBarInset.current),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        ScheduleBackHeader("Back", ctx.back)

        ArtistHero(
            artist = artist,
            accentHex = pack.theme.accent,
            iconFile = iconFile,
        )

        if (set != null) SetBlock(set, ctx)

        if (artist.genres.isNotEmpty()) {
            // The chips scroll horizontally with their own remembered state, independent of the
            // page scroll.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // interactive = false makes each chip display-only; chips have no click handling.
                artist.genres.forEach { genre ->
                    Box(
                        modifier = Modifier
                            .defaultMinSize(minHeight = 36.dp)
                            .mirageGlass(shape = CircleShape, style = GlassStyle.button, interactive = false)
                            .padding(horizontal = 14.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(genre, color = MirageColors.pearl, style = MirageType.detailMedium, maxLines = 1)
                    }
                }
            }
        }

        // The bio card appears only when the bio has non-whitespace text, and the trimmed text is
        // shown. For example, "  \n" trims to empty and the card is omitted.
        artist.bio?.trim()?.takeIf { it.isNotEmpty() }?.let { bio ->
            GlassCard(modifier = Modifier.fillMaxWidth(), cornerRadius = 24.dp, padding = 18.dp, false) {
                Text(bio, color = MirageColors.pearl.copy(alpha = 0.94f), style = MirageType.body)
            }
        }

        if (artist.links.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each link becomes one button, with label and icon chosen from link.kind. Its
                // click lambda is remembered per link and Context, so it is not rebuilt on every
                // recomposition.
                artist.links.forEach { link ->
                    GlassButton(
                        title = ScheduleFormatters.linkLabel(link.kind),
                        icon = linkIconVector(ScheduleFormatters.linkIcon(link.kind)),
                        false,
                        onClick = remember(link, festivalContext) {
                            {
                                // Only web links with a host are opened.
                                val uri = Uri.parse(link.url)
                                // Lowercasing with Locale.ROOT lets "HTTPS" match and avoids
                                // locale-specific case rules such as the Turkish dotted and
                                // dotless i.
                                val scheme = uri.scheme?.lowercase(Locale.ROOT)
                                // Any other scheme, or an http(s) URI with a missing or blank
                                // host, is silently ignored and the tap does nothing.
                                if ((scheme == "http" || scheme == "https") &&
                                    !uri.host.isNullOrBlank()
                                ) {
                                    // Only ActivityNotFoundException is caught. When no app
                                    // handles the URI the failure is logged and the tap has no
                                    // visible effect, while other exceptions still propagate.
                                    try {
                                        festivalContext.startActivity(Intent(Intent.ACTION_VIEW, uri))
                                    } catch (exception: ActivityNotFoundException) {
                                        Log.w("ArtistView", "No app can open artist link ${link.url}", exception)
                                    }
                                }
                            }
                        },
                    )
                }
            }
        }

        // The heading uses the pack's name, so the list covers only sets in this pack's index.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                "Sets at ${pack.name}",
                color = MirageColors.textPrimary,
                style = MirageType.heading,
            )

            // With no sets, a single explanatory card replaces the list.
            if (artistSets.isEmpty()) {
                GlassCard(
                    modifier = Modifier.fillMaxWidth(),
                    cornerRadius = 22.dp,
                    padding = 18.dp,
                    false,
                ) {
                    Text(
                        "No sets listed for this artist.",
                        color = MirageColors.textSecondary,
                        style = MirageType.body,
                    )
                }
            } else {
                // Stage name, day label, past status and time string are looked up in the index
                // for each set on every recomposition.
                artistSets.forEach { festivalSet ->
                    val stageName = index.stageName(festivalSet)
                    val label = index.dayLabel(festivalSet)
                    // Past sets are dimmed to 0.56 alpha but stay clickable.
                    val isPast = index.isPast(festivalSet.id, now)
                    // The day label is prefixed when present. For example, a label "Sat" and a
                    // range "21:00–22:00" give "Sat · 21:00–22:00"; with no label the range is
                    // shown alone.
                    val time = ScheduleFormatters.timeRange(festivalSet, index).let {
                        label?.let { dayLabel -> "$dayLabel · $it" } ?: it
                    }
                    GlassCard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .alpha(if (isPast) 0.56f else 1f)
                            .clickable(
                                role = Role.Button,
                                onClick = remember(ctx, artist, festivalSet, coroutineScope, scrollState) {
                                    {
                                        // The current top route is swapped for one naming this
                                        // artist and the tapped set. Tapping the set already shown
                                        // still performs the swap.
                                        ctx.replaceTop(
                                            ScheduleRoute.ArtistRoute(artist.id, festivalSet.id),
                                        )
                                        // The scroll runs in the composition's coroutine scope and
                                        // animates to the top, where the SetBlock for the newly
                                        // chosen set appears.
                                        coroutineScope.launch { scrollState.animateScrollTo(0) }
                                    }
                                },
                            ),
                        cornerRadius = 22.dp,
                        padding = 16.dp,
                        tag = "artist_set_${festivalSet.id}",
                    ) {
                        // TitleBesideFriends lays out the text column, the friend faces for this
                        // set and the trailing action icons.
                        TitleBesideFriends(
                            gap = 10.dp,
                            tailGap = 6.dp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .defaultMinSize(minHeight = 46.dp),
                            title = {
                                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Text(
                                        text = festivalSet.title,
                                        color = MirageColors.textPrimary,
                                        style = MirageType.bodySemibold,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    // "tnum" requests tabular figures, so digits have equal width
                                    // and times line up across cards.
                                    Text(
                                        text = time,
                                        color = MirageColors.pearl.copy(alpha = 0.86f),
                                        style = MirageType.detailMedium.copy(
                                            fontFeatureSettings = "tnum",
                                        ),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    // The stage line is omitted when the name is null or blank.
                                    if (!stageName.isNullOrBlank()) {
                                        Text(
                                            stageName,
                                            color = MirageColors.textSecondary,
                                            style = MirageType.detail,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                }
                            },
                            friends = { SetFriendFaces(festivalSet, ctx, 26.dp) },
                            tail = {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    // The checkmark appears only for sets whose id is a key of
                                    // watchedBySetId.
                                    if (festivalSet.id in watchedSetIds) {
                                        Icon(
                                            Icons.Rounded.CheckCircle,
                                            contentDescription = "Watched",
                                            modifier = Modifier.size(18.dp),
                                            tint = MirageColors.pearl,
                                        )
                                    }
                                    // The save toggle is keyed by both pack id and set id.
                                    SaveHeart(pack.id, festivalSet.id, Modifier.size(38.dp))
                                    // The chevron is decorative; its null contentDescription keeps
                                    // accessibility services from announcing it.
                                    Icon(
                                        Icons.Rounded.ChevronRight,
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp),
                                        tint = MirageColors.textSecondary,
                                    )
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws the banner at 290dp when a photo exists and 250dp otherwise. Children stack in order:
 * photo or fallback, then a darkening scrim, then the name anchored bottom-start. Clipping happens
 * before the glass effect, so both are bounded by the same 28dp rounded shape.
 */
@Composable
private fun ArtistHero(artist: Artist, accentHex: String, iconFile: File?) {
    val shape = RoundedCornerShape(28.dp)
    // The accent hex is parsed once per string and made 75% opaque to serve as the last gradient
    // stop.
    val gradient = remember(accentHex) {
        MirageColors.fromHex(accentHex).copy(alpha = 0.75f)
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (iconFile != null) 290.dp else 250.dp)
            .clip(shape)
            .mirageGlass(
                shape,
                GlassStyle.card,
                ArtistHeroGlass,
                false,
                "artist_hero_${artist.id}",
            ),
        contentAlignment = Alignment.BottomStart,
    ) {
        if (iconFile != null) {
            // Crop scaling fills the whole box and trims whatever overflows the aspect ratio.
            AsyncImage(
                model = iconFile,
                contentDescription = artist.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // An end offset of infinity makes Compose resolve the gradient to the box's
            // bottom-right corner, so it runs diagonally from the top-left.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.linearGradient(
                            listOf(MirageColors.violet, MirageColors.plum, gradient),
                            start = Offset.Zero,
                            end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY),
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The initials are drawn at 28% alpha as a faint watermark behind the name.
                Text(
                    text = ScheduleFormatters.artistInitials(artist.name),
                    color = MirageColors.pearl.copy(alpha = 0.28f),
                    fontSize = 84.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = FontFamily.Serif,
                )
            }
        }

        // The scrim is drawn after the image, so it sits on top of it. It stays transparent down
        // to 42% of the height, then darkens to 92% violet at the bottom so the name stays
        // readable over any photo.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colorStops = arrayOf(
                            0.42f to Color.Transparent,
                            0.74f to MirageColors.violet.copy(alpha = 0.55f),
                            1f to MirageColors.violet.copy(alpha = 0.92f),
                        ),
                    ),
                ),
        )

        // The name is drawn last so it sits above the scrim. Up to three lines are shown, after
        // which it ends with an ellipsis.
        Text(
            text = artist.name,
            modifier = Modifier.padding(22.dp),
            color = MirageColors.textPrimary,
            fontSize = 36.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.Serif,
            lineHeight = 40.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * These are fixed glass parameters for the hero card. They are private and used only by
 * ArtistHero's mirageGlass call.
 */
private val ArtistHeroGlass = GlassParameters(
    bevelWidth = 16f,
    refractionStrength = 0.045f,
    iridescenceStrength = 1.05f,
    faceFrost = 0.08f,
    specularStrength = 0.95f,
    rimBrightness = 1.05f,
    bodyOpacity = 0.16f,
    false,
    false,
)
