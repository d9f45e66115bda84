/*
 * Serves the photo flow and the device identity. createImageFile fixes where a photo goes,
 * takeFoto hands that file to the camera app as a content URI, getThumb later shows it
 * downsampled, and getIMEI reads the phone's identifier.
 */
package id.co.talvolio.re100.helper

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.telephony.TelephonyManager
import android.widget.ImageView
import androidx.core.content.FileProvider
import java.io.File

object Util {
    /**
     * Decoding keeps one pixel in 8 each way, so a 4000×3000 photo loads as 500×375, 1/64 of the
     * memory.
     */
    private const val THUMB_SAMPLE = 8

    /** The photo file `name`.jpg in the app's external folder `folder` (Pictures, as file_paths shares it). */
    fun createImageFile(context: Context, folder: String, name: String): File {
        val dir = context.getExternalFilesDir(folder) ?: File(context.filesDir, folder)
        dir.mkdirs()
        // The same folder and name always give the same file, so a new photo for a slot overwrites
        // the old one.
        return File(dir, "$name.jpg")
    }

    /** The camera intent that writes into createImageFile's file, through the app's FileProvider. */
    fun takeFoto(context: Context, folder: String, name: String): Intent {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", createImageFile(context, folder, name))
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    }

    /** Shows a small bitmap of the photo at path; leaves the view as it is when there is no such file. */
    fun getThumb(imageView: ImageView, path: String?) {
        if (path == null || !File(path).isFile) return
        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = THUMB_SAMPLE })
        // decodeFile gives null for a file it cannot read as an image, and then the view also
        // keeps its picture.
        if (bitmap != null) imageView.setImageBitmap(bitmap)
    }

    /** The device's IMEI, or "" where the system does not give it. */
    @SuppressLint("MissingPermission", "HardwareIds")
    fun getIMEI(context: Context): String {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return try {
            telephony.imei ?: ""
        } catch (e: SecurityException) {
            ""
        }
    }
}
