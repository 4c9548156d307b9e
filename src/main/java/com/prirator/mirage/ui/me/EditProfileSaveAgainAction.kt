/*
 * Does the same as EditProfileSaveAction: a no-argument function object for passing as a () ->
 * Unit callback.
 */
package com.prirator.mirage.ui.me

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.prirator.mirage.core.model.Me
import kotlinx.coroutines.CoroutineScope

internal class EditProfileSaveAgainAction(
    private val trimmedName: String,
    private val scope: CoroutineScope,
    private val isSaving: MutableState<Boolean>,
    private val pickedBitmap: MutableState<Bitmap?>,
    private val saveError: MutableState<String?>,
    private val onSave: suspend (String, Bitmap?) -> Unit,
    private val onDismiss: () -> Unit,
    private val me: Me,
) : () -> Unit {

    override fun invoke() {
        // Every invocation forwards the same captured name, scope, state holders, callbacks and
        // profile to EditProfileSheetContentSave.
        EditProfileSheetContentSave(trimmedName, scope, isSaving, pickedBitmap, saveError, onSave, onDismiss, me)
    }
}
