// Stand-in for the image picker library (com.github.esafirm:android-image-picker 3.x, JitPack),
// which is not served here: registerImagePicker and its launcher, camera only. The launcher asks the
// device's camera app for a photo (ACTION_IMAGE_CAPTURE); the photo it returns is saved as a PNG in
// the app's cache and handed back as one Image (none when the camera is cancelled).
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.esafirm.imagepicker.features.cameraonly.CameraOnlyConfig
import com.esafirm.imagepicker.model.Image
import java.io.File

class ImagePickerLauncher internal constructor(private val launcher: ActivityResultLauncher<Intent>) {
    fun launch(config: CameraOnlyConfig) {
        launcher.launch(Intent(MediaStore.ACTION_IMAGE_CAPTURE))
    }
}

fun Fragment.registerImagePicker(callback: (List<Image>) -> Unit): ImagePickerLauncher =
    ImagePickerLauncher(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        callback(images(requireContext(), it))
    })

fun ComponentActivity.registerImagePicker(callback: (List<Image>) -> Unit): ImagePickerLauncher =
    ImagePickerLauncher(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        callback(images(this, it))
    })

private fun images(context: Context, result: ActivityResult): List<Image> {
    @Suppress("DEPRECATION")
    val photo = result.data?.extras?.get("data") as? Bitmap
    if (result.resultCode != Activity.RESULT_OK || photo == null) return emptyList()
    val file = File(context.cacheDir, "camera_${System.currentTimeMillis()}.png")
    file.outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return listOf(Image(Uri.fromFile(file)))
}
