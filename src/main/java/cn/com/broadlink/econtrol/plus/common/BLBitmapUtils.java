package cn.com.broadlink.econtrol.plus.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.io.File;

/**
 * Bitmap helpers: decoding a file, resizing, a round crop and a grey copy.
 */
public final class BLBitmapUtils {

    private BLBitmapUtils() {
    }

    /** Decodes a picture file at full size; null when it is missing or not a picture. */
    public static Bitmap getBitmapFromFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Decodes a picture file scaled down by a power of two until it fits in width x height
     * (or the larger side when either bound is not positive).
     */
    public static Bitmap getBitmapFromFile(File file, int width, int height) {
        if (file == null || !file.isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sample = 1;
        if (width > 0 && height > 0) {
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /** A copy scaled to width x height; null for a null bitmap. */
    public static Bitmap changBitmapSize(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The largest centred circle of the bitmap, on a transparent square. */
    public static Bitmap toImageCircle(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return out;
    }

    /** A grey-scale copy. */
    public static Bitmap bitmap2Gray(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint();
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return out;
    }
}
