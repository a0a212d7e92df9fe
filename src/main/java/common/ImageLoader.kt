/*
 * Decodes a picked image for the editor in two passes through the content resolver. The first pass
 * reads only the bounds. The second decodes with a power-of-two sample size, and a final scale
 * brings the longer side down to the limit. Any exception, a missing stream or a zero size gives
 * null.
 */
package common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import dorvario.photo.android.app.addquick.activity.AEdit

object ImageLoader {
    /**
     * Decodes the image at the URI, sampled and scaled so that its longer side is at most maxRes;
     * null when it can't be read.
     */
    @JvmStatic
    fun loadImage(activity: AEdit, uri: Uri?, maxRes: Float): Bitmap? {
        if (uri == null) return null
        return try {
            val resolver = activity.contentResolver
            val bounds = BitmapFactory.Options()
            // A bounds-only pass allocates no pixels and fills only outWidth and outHeight. A
            // stream that can't be decoded leaves them non-positive, and the check below turns
            // that into null.
            bounds.inJustDecodeBounds = true
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            val longer = maxOf(bounds.outWidth, bounds.outHeight)
            if (longer <= 0) return null
            val options = BitmapFactory.Options()
            options.inSampleSize = 1
            // Doubles the sample while the sampled image would still reach maxRes. With longer
            // 4000 and maxRes 1000 it goes 1 → 2 → 4 and stops there, since 4000 / 8 = 500 < 1000.
            while (longer / (options.inSampleSize * 2) >= maxRes) {
                options.inSampleSize *= 2
            }
            val decoded = resolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, options)
            } ?: return null
            // Sampling only gets near the limit, and this factor finishes the job. A factor of 1
            // or more returns the decoded bitmap unscaled.
            val factor = maxRes / maxOf(decoded.width, decoded.height)
            if (factor >= 1f) {
                decoded
            } else {
                Bitmap.createScaledBitmap(
                    decoded,
                    maxOf(1, (decoded.width * factor).toInt()),
                    maxOf(1, (decoded.height * factor).toInt()),
                    true
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    /** The same for the image that the crop hand-off left. */
    @JvmStatic
    fun loadCroppedImage(activity: AEdit, maxRes: Float): Bitmap? =
        loadImage(activity, activity.getImageUri(), maxRes)
}
