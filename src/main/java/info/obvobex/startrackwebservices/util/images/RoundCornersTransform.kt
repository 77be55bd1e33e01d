/*
 * Draws the source into a new ARGB_8888 bitmap of the same size as a rounded rectangle filled by a
 * clamped BitmapShader, so pixels outside the corner arcs stay transparent; key() includes the
 * radius, so Picasso caches each radius separately.
 */
package info.obvobex.startrackwebservices.util.images

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/** A Picasso transformation that rounds the image's corners by [radiusPx]. */
class RoundCornersTransform(private val radiusPx: Int) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
        val rect = RectF(0f, 0f, source.width.toFloat(), source.height.toFloat())
        Canvas(output).drawRoundRect(rect, radiusPx.toFloat(), radiusPx.toFloat(), paint)
        // Picasso expects a transformation that returns a different bitmap to recycle its input,
        // and createBitmap here always gives a new one.
        if (output != source) source.recycle()
        return output
    }

    override fun key() = "round_corners($radiusPx)"
}
