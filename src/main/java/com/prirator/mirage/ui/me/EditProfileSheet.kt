/*
 * The Me tab's profile editor: a name field and a photo picker in a full-screen glass dialog.
 * Save goes through EditProfileSaveAction (and "Try again" through EditProfileSaveAgainAction),
 * which both land in EditProfileSheetContentSave.
 */
package com.prirator.mirage.ui.me

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.prirator.mirage.core.model.Me
import com.prirator.mirage.ui.components.Avatar
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.onboarding.ProfilePhotoPicker
import com.prirator.mirage.ui.shell.GlassTextField
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Lets the user change their name and photo in a full-screen dialog, then hands the result to the
 * caller's suspending onSave. All editing state lives in remembered MutableState objects that are
 * passed as they are to the save actions, so EditProfileSheetContentSave can set isSaving and
 * saveError and the sheet recomposes. A picked photo replaces the avatar preview, and the trimmed
 * name enables or disables both buttons. Any error from saving or from the picker swaps Save for
 * Try again. EditProfileSheetContentSave runs onSave in the sheet's coroutine scope and closes the
 * sheet only after onSave returns.
 */
@Composable
fun EditProfileSheet(me: Me, onSave: suspend (String, Bitmap?) -> Unit, onDismiss: () -> Unit) {
    // The scope is tied to the sheet's composition, so a save still running when the dialog leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(me.name.orEmpty()) }
    val isSaving = remember { mutableStateOf(false) }
    val pickedBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val saveError = remember { mutableStateOf<String?>(null) }
    // Recomputed on every recomposition: "  Ana " becomes "Ana", and an all-space entry becomes
    // empty, which disables Save and Try again.
    val trimmedName = name.value.trim()

    FullScreenGlassDialog(onDismiss = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("Edit profile", style = MirageType.heading, color = MirageColors.textPrimary)
            val picked = pickedBitmap.value
            // Until a photo is picked, the preview is the stored avatar, and its initials follow
            // the typed text.
            if (picked == null) Avatar(name = trimmedName, photoUrl = me.photoUrl, size = 120.dp)
            else Image(picked.asImageBitmap(), "New photo", Modifier.size(120.dp).clip(CircleShape), contentScale = ContentScale.Crop)
            // A picker failure also goes into saveError, so it shows in the same amber line and
            // turns Save into Try again.
            ProfilePhotoPicker(
                onPicked = { pickedBitmap.value = it },
                onError = { saveError.value = it },
            ) { actions ->
                GlassButton("Take photo", Icons.Filled.CameraAlt, onClick = actions.takePhoto)
                GlassButton("Choose photo", Icons.Filled.PhotoLibrary, onClick = actions.choosePhoto)
            }
            // Pressing done on the keyboard starts the same save as the Save button.
            GlassTextField(
                value = name.value,
                onValueChange = { name.value = it },
                placeholder = "First name",
                onDone = EditProfileSaveAction(trimmedName, scope, isSaving, pickedBitmap, saveError, onSave, onDismiss, me),
            )
            val error = saveError.value
            if (error != null) {
                Text(error, style = MirageType.detailMedium, color = MirageColors.amber)
                // Shown in place of Save while an error is set; it starts a new save with the same
                // state.
                GlassButton(
                    "Try again", loading = isSaving.value, enabled = trimmedName.isNotEmpty(),
                    onClick = EditProfileSaveAgainAction(trimmedName, scope, isSaving, pickedBitmap, saveError, onSave, onDismiss, me),
                )
            } else {
                GlassButton(
                    "Save", primary = true, loading = isSaving.value, enabled = trimmedName.isNotEmpty(),
                    onClick = EditProfileSaveAction(trimmedName, scope, isSaving, pickedBitmap, saveError, onSave, onDismiss, me),
                )
            }
        }
    }
}

/**
 * Saves the edited name and picked photo once at a time; closes the sheet when done, or when
 * nothing changed. A failure stays in the sheet as saveError.
 */
internal fun EditProfileSheetContentSave(
    trimmedName: String,
    scope: CoroutineScope,
    isSaving: MutableState<Boolean>,
    pickedBitmap: MutableState<Bitmap?>,
    saveError: MutableState<String?>,
    onSave: suspend (String, Bitmap?) -> Unit,
    onDismiss: () -> Unit,
    me: Me,
) {
    // A tap while a save is in flight, or with an empty name, does nothing.
    if (isSaving.value || trimmedName.isEmpty()) return
    // Nothing to save here, because the name is unchanged and no photo was picked. A null stored
    // name never equals the non-empty trimmed name, so a first name is always saved.
    if (trimmedName == me.name && pickedBitmap.value == null) {
        onDismiss()
        return
    }
    // Set before launching, so a second tap in the same frame already hits the guard above.
    isSaving.value = true
    // Clearing the error switches the button from Try again back to Save, which then shows its
    // loading state.
    saveError.value = null
    scope.launch {
        try {
            // The bitmap is read when the coroutine runs, while the name was fixed when this
            // function was called.
            onSave(trimmedName, pickedBitmap.value)
            onDismiss()
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so closing the sheet stops the coroutine instead of
            // showing an error.
            throw e
        } catch (e: Exception) {
            // The error stays in the sheet. An exception with no message shows a fixed text.
            saveError.value = e.message ?: "Couldn't save your profile."
        } finally {
            // Runs after success, failure and cancellation alike, so the button never stays stuck
            // loading.
            isSaving.value = false
        }
    }
}
