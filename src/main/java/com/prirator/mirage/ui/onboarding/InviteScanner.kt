/*
 * Decides whether a live QR scan can run, then either shows a camera preview that decodes QR codes
 * frame by frame or shows a message with a close button. InviteScanner computes a starting state
 * once from the camera hardware and permission check. It asks for permission only when that state
 * is Checking, then switches on the result. ScannerCamera binds a preview and an analysis use case
 * to the lifecycle and decodes frames on one background thread. It delivers at most one parsed
 * link on the main thread, using an AtomicBoolean shared by the analyzer and the success listener,
 * and releases its camera, scanner and thread on dispose.
 */
package com.prirator.mirage.ui.onboarding

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.lifecycle.awaitInstance
import androidx.camera.view.PreviewView
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NoPhotography
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.prirator.mirage.data.MirageLink
import com.prirator.mirage.ui.components.EmptyState
import com.prirator.mirage.ui.components.GlassButton
import com.prirator.mirage.ui.theme.MirageColors
import com.prirator.mirage.ui.theme.MirageType
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Camera QR scanner for invite links. CameraX renders live frames into a [PreviewView]; ML Kit's
 * on-device barcode model runs on each frame and reports QR codes. The view centers a gradient
 * frame and shows a close button. A successful read of a valid invite fires a confirm
 * haptic and hands the value back through [onCode]; anything else is ignored and scanning
 * continues.
 */
@Composable
fun InviteScanner(onCode: (MirageLink) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    // Computed once per composition. A missing camera is checked before permission, so a device
    // without one is never prompted, and Checking is the only state that starts the request below.
    val state = remember {
        mutableStateOf(
            when {
                !context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ->
                    CameraState.Unavailable
                context.checkSelfPermission(Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED -> CameraState.Granted
                else -> CameraState.Checking
            },
        )
    }
    // The launcher result replaces the state, so a refusal goes straight to Denied and this screen
    // does not ask again.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> state.value = if (granted) CameraState.Granted else CameraState.Denied }
    // Keyed on Unit, so the prompt launches once when this enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) {
        if (state.value == CameraState.Checking) launcher.launch(Manifest.permission.CAMERA)
    }

    when (state.value) {
        CameraState.Granted -> ScannerCamera(onCode, onClose)
        // Nothing is drawn while the system permission dialog is showing.
        CameraState.Checking -> {}
        CameraState.Denied -> ScannerMessage(
            "Camera access off",
            "Allow camera access in Settings to scan a Mirage QR code.",
            onClose,
        )
        CameraState.Unavailable -> ScannerMessage(
            "Camera unavailable",
            "Open an invite link directly on this device to join a crew.",
            onClose,
        )
    }
}

@Composable
private fun ScannerCamera(onCode: (MirageLink) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val haptic = LocalHapticFeedback.current
    // The analyzer lambda is captured once by an effect that never restarts, so it reads onCode
    // through this holder to always call the latest callback.
    val currentOnCode = rememberUpdatedState(onCode)

    // Remembered so one view hosts the preview surface across recompositions; the AndroidView
    // factory below only returns it.
    val previewView = remember {
        PreviewView(context).apply { scaleType = PreviewView.ScaleType.FILL_CENTER }
    }
    // Kept in state because the coroutine obtains the provider asynchronously and the dispose
    // block needs to reach it later.
    val provider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    // One-shot latch so two decodes in flight at once can't both reach `onCode` and both fire a
    // confirm haptic.
    val fired = remember { AtomicBoolean(false) }
    // A single thread hands frames to the analyzer one at a time, in arrival order.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    // Limiting the client to the QR format means no other barcode types are reported.
    val scanner = remember {
        BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build(),
        )
    }

    // Suspends until the process-wide camera provider is ready, then builds both use cases and
    // binds them.
    LaunchedEffect(Unit) {
        val cameraProvider = ProcessCameraProvider.awaitInstance(context)
        val preview = Preview.Builder().build().also { it.surfaceProvider = previewView.surfaceProvider }
        // KEEP_ONLY_LATEST discards frames that arrive while the analyzer is busy, so it always
        // works on the newest frame instead of a growing backlog.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
            .also { it.setAnalyzer(analysisExecutor) { frame ->
                val mediaImage = frame.image
                if (mediaImage == null || fired.get()) {
                    // Once a code is claimed, further frames are dropped undecoded.
                    frame.close()
                    return@setAnalyzer
                }
                // The frame is released once decoding finishes, successful or not.
                scanner.process(InputImage.fromMediaImage(mediaImage, frame.imageInfo.rotationDegrees))
                    .addOnSuccessListener(ContextCompat.getMainExecutor(context)) { codes ->
                        val link = codes.firstNotNullOfOrNull { barcode ->
                            barcode.rawValue?.let(MirageLink::parse)
                        }
                        // compareAndSet succeeds for exactly one caller, so a second decode that
                        // also parses is dropped. The flag is never reset, so every later frame is
                        // closed undecoded by the check above.
                        if (link != null && fired.compareAndSet(false, true)) {
                            haptic.performHapticFeedback(HapticFeedbackType.Confirm)
                            currentOnCode.value(link)
                        }
                    }
                    .addOnCompleteListener { frame.close() }
            } }

        // Uses the front camera only when no back camera is present.
        val selector = when {
            cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) -> CameraSelector.DEFAULT_BACK_CAMERA
            else -> CameraSelector.DEFAULT_FRONT_CAMERA
        }
        // The provider is shared across the process, so earlier bindings are cleared before this
        // pair is bound.
        cameraProvider.unbindAll()
        cameraProvider.bindToLifecycle(lifecycleOwner, selector, preview, analysis)
        // Set only after binding succeeds. If dispose runs before this line, there is nothing to
        // unbind.
        provider.value = cameraProvider
    }

    // Unbind the camera and release the scanner and analysis thread on dispose. The provider
    // stays null until the camera has been bound.
    DisposableEffect(Unit) {
        onDispose {
            provider.value?.unbindAll()
            scanner.close()
            // shutdown stops the thread from accepting new frames and lets any queued task finish.
            analysisExecutor.shutdown()
        }
    }

    Box(Modifier.fillMaxSize()) {
        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())

        // Frame so the user can center their code.
        val frame = 248.dp
        Box(
            Modifier
                .size(frame)
                .align(Alignment.Center)
                .border(
                    width = 3.dp,
                    brush = Brush.linearGradient(
                        listOf(MirageColors.pink, MirageColors.aqua, MirageColors.pearl),
                    ),
                    shape = RoundedCornerShape(28.dp),
                ),
        )

        // Laid over the camera feed. The weighted spacer pushes the hint and the Close button to
        // the bottom, clear of the system bars.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Spacer(Modifier.weight(1f))
            // Shadowed so the hint stays readable over the live feed.
            Text(
                "Point at a Mirage QR code",
                color = MirageColors.textPrimary,
                style = MirageType.bodyMedium.copy(
                    shadow = Shadow(color = Color.Black.copy(alpha = 0.85f), blurRadius = 14f),
                ),
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            GlassButton(title = "Close", onClick = onClose)
        }
    }
}

/**
 * Full-screen centered message with a camera-off icon and a Close button, shared by the Denied and
 * Unavailable states.
 */
@Composable
private fun ScannerMessage(title: String, detail: String, onClose: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        EmptyState(icon = Icons.Filled.NoPhotography, title = title, detail = detail) {
            GlassButton(title = "Close", onClick = onClose)
        }
    }
}
