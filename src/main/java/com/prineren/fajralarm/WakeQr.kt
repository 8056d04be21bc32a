/*
 * Supports stopping by QR code. WakeQr turns a token into a black-and-white bitmap. WakeQrPairing
 * shows that bitmap with its backup code in a dialog, lets the user save it as a PNG and request
 * camera permission, and hands control back through onEnable or onClose. WakeQrScanner shows a
 * camera preview and calls onDetected only when a scanned QR text equals its token, so that token
 * has to be the one that was paired.
 */
package com.prineren.fajralarm

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

/**
 * Holds the text encoded in the QR code and a number shown beside it as a backup. Equal tokens
 * give identical images.
 */
data class WakeQr(val token: String, val backupCode: Int) {
    fun image(size: Int = 480): Bitmap {
        // The writer scales the code to size by size, so each matrix cell maps to exactly one
        // bitmap pixel.
        val matrix = QRCodeWriter().encode(token, BarcodeFormat.QR_CODE, size, size)
        // Pixels are stored row by row: x is index % size and y is index / size. With size 480,
        // index 481 is pixel (1, 1).
        val pixels = IntArray(size * size) { index ->
            if (matrix[index % size, index / size]) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}

/**
 * Full-screen camera preview that decodes QR codes and reports only the paired [token]. "رجوع"
 * closes it. The camera runs while the screen is resumed.
 */
@Composable
fun WakeQrScanner(token: String, onClose: () -> Unit, onDetected: () -> Unit) {
    // Read at composition. The observer added in factory and removed in onRelease both use this
    // same lifecycle.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The decode callback is created only once, in factory, so it reads the latest onDetected
    // through this state rather than keeping the lambda from the first composition.
    val detected by rememberUpdatedState(onDetected)
    Box(Modifier.fillMaxSize().background(Night)) {
        // The lifecycle observer is kept in the view's tag so that onRelease removes that exact
        // instance and pauses the camera when the view leaves the composition.
        AndroidView(
            factory = { context ->
                BarcodeView(context).apply {
                    // Only QR codes are decoded. Other barcode formats are never reported.
                    decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
                    decodeContinuous { result ->
                        if (result.text == token) {
                            // Pausing first stops the continuous decoder, so one match is not
                            // reported again on the frames that follow.
                            pause()
                            detected()
                        }
                    }
                    // Adding the observer replays the events up to the current state, so a
                    // resumed screen opens the camera at once.
                    tag = LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_RESUME) resume()
                        // The camera closes while the screen is paused and reopens on the next
                        // ON_RESUME.
                        if (event == Lifecycle.Event.ON_PAUSE) pause()
                    }.also(lifecycle::addObserver)
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { view ->
                lifecycle.removeObserver(view.tag as LifecycleEventObserver)
                view.pause()
            },
        )
        // The bottom bar, padded clear of the system bars, holds the scan label and the back
        // button.
        Row(
            Modifier.align(Alignment.BottomCenter).safeDrawingPadding().padding(24.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text reads on the dark camera preview, not in the default black.
            CompositionLocalProvider(LocalContentColor provides SoftText) {
                ComposableSingletonsRingActivityKt.scanStopCodeLabel(this)
            }
            Button(onClick = onClose, content = ComposableSingletonsWakeQrKt.backLabel)
        }
    }
}

/**
 * The pairing dialog for stopping by QR: the code to print or keep on another screen, its backup
 * code, saving the image, the camera permission, and turning the mode on.
 */
@Composable
fun WakeQrPairing(wake: WakeQr, onEnable: () -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    // The bitmap is rebuilt only when wake changes, not on every recomposition.
    val image = remember(wake) { wake.image() }
    // Starts from the current grant and is then set from the permission launcher's result. A
    // denial keeps it false.
    var cameraAllowed by remember {
        mutableStateOf(context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        cameraAllowed = it
    }
    // The user picks where to save. A null uri, from a cancelled picker, or a null stream means
    // nothing is written.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { uri ->
        uri?.let { context.contentResolver.openOutputStream(it)?.use { out -> image.compress(Bitmap.CompressFormat.PNG, 100, out) } }
    }
    // Tapping outside the dialog and pressing the close button both call onClose.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onEnable, content = ComposableSingletonsWakeQrKt.enableScanLabel) },
        dismissButton = { TextButton(onClick = onClose, content = ComposableSingletonsWakeQrKt.closeLabel) },
        title = ComposableSingletonsWakeQrKt.stopByScanTitle,
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(image.asImageBitmap(), contentDescription = "رمز QR للإيقاف", Modifier.size(200.dp))
                Text("الرمز الاحتياطي، احتفظ به مكتوبًا:")
                Text("${wake.backupCode}", style = MaterialTheme.typography.headlineSmall)
                // The file name is only a suggestion, and the picker may change it.
                OutlinedButton(
                    onClick = { save.launch("fajr-stop-code.png") },
                    content = ComposableSingletonsWakeQrKt.saveCodeImageLabel,
                )
                // This button disappears once permission is granted, because cameraAllowed then
                // becomes true.
                if (!cameraAllowed) OutlinedButton(
                    onClick = { camera.launch(Manifest.permission.CAMERA) },
                    content = ComposableSingletonsWakeQrKt.allowCameraLabel,
                )
            }
        },
    )
}
