package info.obvobex.startrackwebservices.util.images;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Bitmaps for map markers and list icons: resources scaled to a fixed size, and icons tinted with a
 * state colour.
 */
public final class ImageHelper {
    private ImageHelper() { }

    /**
     * Decodes a bitmap resource into a width x height bitmap with a transparent margin of marginX /
     * marginY pixels on each side. With keepAspectRatio the image is fitted inside and centred,
     * otherwise stretched; with applyFilter its opaque pixels take filterColor.
     */
    public static Bitmap getThumbnailBitmap(boolean keepAspectRatio, int width, int height, int marginX, int marginY,
                                            Resources resources, int drawableId, boolean applyFilter, int filterColor) {
        Bitmap source = BitmapFactory.decodeResource(resources, drawableId);
        Bitmap result = Bitmap.createBitmap(width + 2 * marginX, height + 2 * marginY, Bitmap.Config.ARGB_8888);
        RectF target = new RectF(marginX, marginY, marginX + width, marginY + height);
        // A zero-sized source would make the scale infinite, so such a source is stretched over
        // the whole box instead. Example: a 200x100 source in a 64x64 box gives scale min(0.32,
        // 0.64) = 0.32, so it is drawn 64x32 and starts 16 px below marginY.
        if (keepAspectRatio && source.getWidth() > 0 && source.getHeight() > 0) {
            float scale = Math.min(width / (float) source.getWidth(), height / (float) source.getHeight());
            float w = source.getWidth() * scale, h = source.getHeight() * scale;
            target.set(marginX + (width - w) / 2, marginY + (height - h) / 2, marginX + (width + w) / 2, marginY + (height + h) / 2);
        }
        // Bitmap filtering smooths the image when it is scaled up or down.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // SRC_ATOP keeps the source's alpha, so only drawn pixels take the colour and the margin
        // stays transparent.
        if (applyFilter) paint.setColorFilter(new PorterDuffColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP));
        new Canvas(result).drawBitmap(source, new Rect(0, 0, source.getWidth(), source.getHeight()), target, paint);
        return result;
    }

    /** A copy of the bitmap whose opaque pixels take the colour (their alpha kept). */
    public static Bitmap applyColorFilter(Bitmap source, int color) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // SRC_IN keeps each pixel's alpha and replaces its colour, so transparent pixels stay
        // transparent.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }
}
