/*
 * Wraps the profile editor's save step as a no-argument function object, so it can be passed
 * wherever a () -> Unit callback is expected.
 */
package com.prirator.mirage.ui.me

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.prirator.mirage.core.model.Me
import kotlinx.coroutines.CoroutineScope

internal class EditProfileSaveAction(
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
        // Each call forwards the same eight captured values, in constructor order, to
        // EditProfileSheetContentSave.
        EditProfileSheetContentSave(trimmedName, scope, isSaving, pickedBitmap, saveError, onSave, onDismiss, me)
    }
}
