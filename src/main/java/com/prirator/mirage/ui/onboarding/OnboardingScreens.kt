/*
 * Builds the stateless Compose screens of onboarding: a welcome screen with sign-in, a name step,
 * a profile-photo step and a reusable permission prompt. Each screen gets its current values
 * (loading flags, error text, name, images) as parameters and reports taps only through callbacks,
 * so the caller holds all state and decides which screen shows next and in what order. The only
 * state kept here is the remembered link listeners in the terms line. The name and photo steps
 * share a full-screen column that clears the system bars and keyboard, and every screen shows
 * errors through the same centered amber text. The photo step wraps its layout in
 * ProfilePhotoPicker, whose actions drive the camera and library buttons, while the terms links
 * open external pages through an intent.
 */
package com.prirator.mirage.ui.onboarding

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirator.mirage.core.model.InvitePreview
import com.prirator.mirage.ui.components.Avatar
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.components.GlassCard
import com.prirator.mirage.ui.glass.GlassIridescentRings
import com.prirator.mirage.ui.glass.GlassStyle
import com.prirator.mirage.ui.glass.mirageGlass
import com.prirator.mirage.ui.shell.GlassTextField
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType

/** Presentational onboarding screens. */

@Composable
private fun StepColumn(content: @Composable ColumnScope.() -> Unit) {
    // Inset modifiers that come later subtract what earlier ones already applied, so imePadding
    // adds only the part of the keyboard taller than the navigation bar. The horizontal 24dp comes
    // last, inside the insets. Content runs in ColumnScope so callers can use weighted spacers to
    // push their buttons to the bottom.
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        content = content,
    )
}

@Composable
private fun ErrorText(message: String) {
    // Filling the width lets the centered alignment span the whole row. Without it the text would
    // hug the start edge of the Start-aligned columns it sits in.
    Text(
        message,
        style = MirageType.detail,
        color = MirageColors.amber,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Wordmark over the flowing rings + Google sign-in. */
@Composable
fun WelcomeScreen(
    loading: Boolean,
    error: String?,
    invitedCrew: InvitePreview? = null,
    onSignIn: () -> Unit,
) {
    // Children of a Box are drawn in order, so the rings are painted first and sit behind the text
    // and buttons.
    Box(Modifier.fillMaxSize()) {
        // The rings are centered on the screen, shifted 84dp up and drawn at 75% opacity, which
        // places them behind the wordmark block rather than the buttons.
        GlassIridescentRings(
            count = 3,
            baseDiameter = 184.dp,
            spacing = 74.dp,
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = (-84).dp)
                .alpha(0.75f),
        )

        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // This spacer and the one after the wordmark block share the free height equally. The
            // wordmark and tagline therefore sit midway between the status bar and the bottom
            // action group, whatever height that group has.
            Spacer(Modifier.weight(1f))
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The wordmark takes the shared wordmark style but overrides size, spacing and
                // shadow. The shadow is a soft pink glow, 4px below the text with a 44px blur.
                Text(
                    "mirage",
                    style = MirageType.wordmark.copy(
                        fontSize = 68.sp,
                        letterSpacing = 1.5.sp,
                        shadow = Shadow(
                            color = MirageColors.pink.copy(alpha = 0.35f),
                            offset = Offset(0f, 4f),
                            blurRadius = 44f,
                        ),
                    ),
                    color = MirageColors.pearl,
                )
                Text(
                    "Find your people at the festival.",
                    style = MirageType.body,
                    color = MirageColors.textSecondary,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.weight(1f))
            Column(
                Modifier.padding(start = 24.dp, end = 24.dp, bottom = 36.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // invitedCrew defaults to null, so the card appears only when the caller passes a
                // preview.
                invitedCrew?.let { InvitedCrewCard(it) }
                error?.let { ErrorText(it) }
                // The button gets the loading flag and the sign-in callback unchanged. Preventing
                // repeated sign-in attempts is left to the button and the caller.
                GlassButton(
                    title = "Sign in with Google",
                    primary = true,
                    loading = loading,
                    onClick = onSignIn,
                )
                TermsLine()
            }
        }
    }
}

@Composable
private fun InvitedCrewCard(preview: InvitePreview) {
    val shape = RoundedCornerShape(20.dp)
    // Modifier order matters here: the glass effect, tint and pink border are all drawn at the
    // full card size, and the padding comes last so it insets only the text.
    Column(
        Modifier
            .fillMaxWidth()
            .mirageGlass(shape, GlassStyle.card, tag = "welcome-invited-crew")
            .background(Color.White.copy(alpha = 0.08f), shape)
            .border(1.dp, MirageColors.pink.copy(alpha = 0.85f), shape)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            "YOU ARE INVITED",
            style = explainerCapStyle,
            color = MirageColors.aqua,
        )
        // Long crew names first shrink in steps down to 60% of the heading size and are only then
        // cut with an ellipsis. With a 20sp heading, for example, text can shrink to 12sp before
        // truncating on its single line.
        Text(
            preview.name,
            style = MirageType.heading,
            color = MirageColors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            autoSize = TextAutoSize.StepBased(
                minFontSize = MirageType.heading.fontSize * 0.6f,
                maxFontSize = MirageType.heading.fontSize,
            ),
        )
        // invitedMemberCountText picks singular only for exactly 1. So 0 reads "0 people", and 5
        // reads "5 people".
        Text(
            invitedMemberCountText(preview.memberCount),
            style = MirageType.detail,
            color = MirageColors.textSecondary,
        )
    }
}

/** Member-count copy ("1 person" / "N people"). */
fun invitedMemberCountText(count: Int): String =
    if (count == 1) "1 person" else "$count people"

@Composable
private fun TermsLine() {
    val context = LocalContext.current
    // One style object is used by both links, so Terms and Privacy Policy always look the same:
    // primary color, underlined.
    val linkStyles = TextLinkStyles(
        style = SpanStyle(
            color = MirageColors.textPrimary,
            textDecoration = TextDecoration.Underline,
        ),
    )
    val text = buildAnnotatedString {
        append("By continuing you agree to the ")
        // Each link is a Clickable annotation rather than a URL annotation, so taps go through
        // openUrl and its error handling. remember(context) keeps the same listener across
        // recompositions and makes a new one only if the context changes.
        withLink(
            LinkAnnotation.Clickable(
                tag = "terms",
                styles = linkStyles,
                linkInteractionListener = remember(context) {
                    LinkInteractionListener {
                        openUrl(context, "https://mirage.example/terms")
                    }
                },
            )
        ) {
            append("Terms")
        }
        append(" and ")
        withLink(
            LinkAnnotation.Clickable(
                tag = "privacy",
                styles = linkStyles,
                linkInteractionListener = remember(context) {
                    LinkInteractionListener {
                        openUrl(context, "https://mirage.example/privacy")
                    }
                },
            )
        ) {
            append("Privacy Policy")
        }
        append(".")
    }
    // The annotated string carries the link spans, so Text handles tapping on Terms or Privacy
    // Policy itself. Its own style centers the line at 13sp.
    Text(
        text,
        modifier = Modifier.fillMaxWidth(),
        style = MirageType.detail.copy(fontSize = 13.sp, textAlign = TextAlign.Center),
        color = MirageColors.textSecondary,
    )
}

/**
 * Launches an ACTION_VIEW intent for the URL. If no installed app can handle it, the
 * ActivityNotFoundException is caught and its message (or its toString when the message is null)
 * is shown in a long toast instead of crashing. Other exceptions are not caught here.
 */
private fun openUrl(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(
            context,
            e.message ?: e.toString(),
            Toast.LENGTH_LONG,
        ).show()
    }
}

/** Title + glass name field. */
@Composable
fun NameScreen(
    name: String,
    onNameChange: (String) -> Unit,
    loading: Boolean,
    error: String?,
    onContinue: () -> Unit,
) {
    // Layout from top to bottom: title block, a 28dp gap, the name field card, flexible space,
    // then the error, Continue button and a 20dp bottom margin.
    StepColumn {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = 24.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Your name", style = MirageType.title, color = MirageColors.textPrimary)
            Text(
                "This is how friends see you on the map and list.",
                style = MirageType.body,
                color = MirageColors.textSecondary,
            )
        }
        Spacer(Modifier.height(28.dp))
        GlassCard(Modifier.fillMaxWidth(), 22.dp, 18.dp, false) {
            // The keyboard's done action calls the same onContinue the button uses. Every edit is
            // passed straight to the caller, which must feed the new value back through name.
            GlassTextField(
                value = name,
                onValueChange = onNameChange,
                placeholder = "First name",
                onDone = onContinue,
            )
        }

        // This weighted spacer takes all leftover height, pinning the error and button to the
        // bottom. Because StepColumn pads for the keyboard, they stay visible above it.
        Spacer(Modifier.weight(1f))

        error?.let { ErrorText(it) }
        Spacer(Modifier.height(12.dp))
        // The button is enabled only when the name has a non-whitespace character: "" and "   "
        // disable it, while " Sam " enables it.
        GlassButton(
            title = "Continue",
            primary = true,
            enabled = name.isNotBlank(),
            loading = loading,
            onClick = onContinue,
        )
        Spacer(Modifier.height(20.dp))
    }
}

/** 184dp avatar/placeholder + camera/library/continue/not now. */
@Composable
fun PhotoScreen(
    preview: ImageBitmap?,
    photoUrl: String?,
    name: String,
    uploading: Boolean,
    error: String?,
    onPicked: (Bitmap) -> Unit,
    onPickError: (String) -> Unit,
    onContinue: () -> Unit,
    onNotNow: () -> Unit,
) {
    // The picker gives back actions for the two photo buttons. It reports a chosen image as a
    // Bitmap through onPicked and a failure as a message through onPickError; showing and
    // uploading the image is left to the caller.
    ProfilePhotoPicker(onPicked = onPicked, onError = onPickError) { actions ->
        StepColumn {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Add your photo", style = MirageType.title, color = MirageColors.textPrimary)
                Text(
                    "Friends spot you faster with a photo.",
                    style = MirageType.body,
                    color = MirageColors.textSecondary,
                )
            }
            Spacer(Modifier.weight(1f))
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(184.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A local preview comes first, then the stored photo URL, then an empty glass
                // circle. A newly picked image therefore shows at once, even while photoUrl still
                // holds an earlier photo or is null.
                when {
                    preview != null -> Image(
                        bitmap = preview,
                        contentDescription = "Your photo",
                        modifier = Modifier
                            .size(184.dp)
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                    photoUrl != null -> Avatar(name = name, photoUrl = photoUrl, size = 184.dp)
                    else -> Box(
                        Modifier
                            .size(184.dp)
                            .mirageGlass(CircleShape, GlassStyle.card),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("Add a photo", style = MirageType.detailMedium, color = MirageColors.textSecondary)
                    }
                }
            }
            Spacer(Modifier.weight(1f))

            error?.let { ErrorText(it) }
            Spacer(Modifier.height(12.dp))
            Column(
                Modifier,
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Both pick buttons are disabled while uploading, so a new image cannot be picked
                // while one is still being sent.
                GlassButton(
                    title = "Take a photo",
                    icon = Icons.Filled.CameraAlt,
                    enabled = !uploading,
                    onClick = actions.takePhoto,
                )
                GlassButton(
                    title = "Choose a photo",
                    icon = Icons.Filled.PhotoLibrary,
                    enabled = !uploading,
                    onClick = actions.choosePhoto,
                )
                // Continue depends only on photoUrl: a local preview alone does not enable it.
                // While an upload is running it shows the loading state instead.
                GlassButton(
                    title = "Continue",
                    primary = true,
                    enabled = photoUrl != null,
                    loading = uploading,
                    onClick = onContinue,
                )
                // Not now is also disabled during upload, so the step cannot be skipped while an
                // upload is in progress.
                GlassButton(
                    title = "Not now",
                    enabled = !uploading,
                    onClick = onNotNow,
                )
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}

/** 100dp circular icon + permission copy. */
@Composable
fun PermissionScreen(
    icon: ImageVector,
    title: String,
    detail: String,
    primaryTitle: String,
    secondaryTitle: String?,
    loading: Boolean,
    error: String?,
    onPrimary: () -> Unit,
    onSecondary: (() -> Unit)?,
    footer: (@Composable () -> Unit)? = null,
) {
    // Unlike the name and photo steps, this screen does not use StepColumn. It centers its content
    // horizontally and does not pad for the keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Spacer(Modifier.weight(1f))
        // The fixed 230dp box stacks the faint rings behind the 100dp icon circle, with both
        // centered in it.
        Box(Modifier.height(230.dp).fillMaxWidth(), contentAlignment = Alignment.Center) {
            GlassIridescentRings(
                count = 3,
                baseDiameter = 120.dp,
                spacing = 56.dp,
                modifier = Modifier.alpha(0.75f),
            )
            Box(
                Modifier
                    .size(100.dp)
                    .mirageGlass(CircleShape, GlassStyle.card, tag = "permission-icon-$title"),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has a null content description because the title and detail text next
                // to it already convey the meaning.
                Icon(icon, null, modifier = Modifier.size(40.dp), tint = MirageColors.pearl)
            }
        }
        Column(
            Modifier.padding(horizontal = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(title, style = MirageType.title, color = MirageColors.textPrimary, textAlign = TextAlign.Center)
            Text(detail, style = MirageType.body, color = MirageColors.textSecondary, textAlign = TextAlign.Center)
        }

        Spacer(Modifier.weight(1f))

        Column(
            Modifier.padding(start = 24.dp, end = 24.dp, bottom = 28.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            error?.let { ErrorText(it) }
            GlassButton(
                title = primaryTitle,
                primary = true,
                loading = loading,
                onClick = onPrimary,
            )
            // The secondary button appears only when both its title and callback are given; if
            // only one of them is set, nothing is shown.
            if (secondaryTitle != null && onSecondary != null) {
                GlassButton(title = secondaryTitle, onClick = onSecondary)
            }
            // An optional footer, when provided, is the last item, below the buttons.
            footer?.invoke()
        }
    }
}
