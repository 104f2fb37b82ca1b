/*
 * Keeps two rectangles in view coordinates: where FIT_CENTER draws the bitmap, and the crop window
 * inside it. resetCropRect recomputes both whenever the bitmap, the aspect settings or the view
 * size change, so any move the user made is lost then. Touches drag the window without resizing it
 * and keep it on the picture. onDraw shades the picture outside the window. getCroppedImage maps
 * the window back to bitmap pixels by the drawing scale.
 */
package cn.com.broadlink.econtrol.plus.view.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a picture with a crop window over it. The window keeps the aspect ratio given (when
 * fixed), starts as the largest such window centred on the picture, and moves with the finger;
 * getCroppedImage cuts the part of the picture under it.
 */
public class CropImageView extends ImageView {

    /**
     * The bitmap as last set; rotateImage replaces it with its turned copy.
     */
    private Bitmap mSrcBitmap;
    private boolean mFixedAspectRatio;
    private int mAspectRatioX;
    private int mAspectRatioY;

    /** The crop window, in view coordinates. */
    private final RectF mCropRect = new RectF();
    /** Where the picture is drawn, in view coordinates. */
    private final RectF mImageRect = new RectF();

    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShadePaint = new Paint();
    private float mLastX;
    private float mLastY;
    /**
     * True while a drag that began inside the window is under way.
     */
    private boolean mMoving;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // updateImageRect reproduces FIT_CENTER's placement, so the window lines up with the
        // picture only under this scale type.
        setScaleType(ScaleType.FIT_CENTER);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        mShadePaint.setColor(0x99000000);
    }

    /** Whether the crop window keeps the ratio set by setAspectRatio. */
    public void setFixedAspectRatio(boolean fixed) {
        mFixedAspectRatio = fixed;
        resetCropRect();
    }

    /** Width to height of the crop window; a ratio with a zero part leaves the window free. */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        mAspectRatioX = aspectRatioX;
        mAspectRatioY = aspectRatioY;
        resetCropRect();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        mSrcBitmap = bm;
        super.setImageBitmap(bm);
        resetCropRect();
    }

    /** The picture being cropped (turned by rotateImage), or null. */
    public Bitmap getSrcBitmap() {
        return mSrcBitmap;
    }

    /** Turns the picture clockwise by degrees. */
    public void rotateImage(int degrees) {
        if (mSrcBitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The rotated copy goes through setImageBitmap, so it becomes the new source and the
        // window is reset.
        setImageBitmap(Bitmap.createBitmap(mSrcBitmap, 0, 0, mSrcBitmap.getWidth(), mSrcBitmap.getHeight(), matrix, true));
    }

    /** The part of the picture under the crop window, at the picture's own resolution. */
    public Bitmap getCroppedImage() {
        if (mSrcBitmap == null) {
            return null;
        }
        updateImageRect();
        // Before layout, or with no window, the whole picture is returned uncut.
        if (mImageRect.width() <= 0 || mImageRect.height() <= 0 || mCropRect.isEmpty()) {
            return mSrcBitmap;
        }
        // One factor serves both axes because the picture is scaled evenly. A 1000 x 500 bitmap in
        // a 500 x 500 view is drawn at (0, 125)-(500, 375), and a fixed 1:1 window sits at (125,
        // 125)-(375, 375). Scale 2 then maps the window to bitmap pixels (250, 0)-(750, 500).
        float scale = mSrcBitmap.getWidth() / mImageRect.width();
        // Left and top are clamped into the bitmap. Right and bottom are then clamped so the cut
        // is at least one pixel each way and ends within the bitmap.
        Rect src = new Rect(
                clamp((int) ((mCropRect.left - mImageRect.left) * scale), 0, mSrcBitmap.getWidth() - 1),
                clamp((int) ((mCropRect.top - mImageRect.top) * scale), 0, mSrcBitmap.getHeight() - 1),
                0, 0);
        src.right = clamp((int) ((mCropRect.right - mImageRect.left) * scale), src.left + 1, mSrcBitmap.getWidth());
        src.bottom = clamp((int) ((mCropRect.bottom - mImageRect.top) * scale), src.top + 1, mSrcBitmap.getHeight());
        return Bitmap.createBitmap(mSrcBitmap, src.left, src.top, src.width(), src.height());
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetCropRect();
    }

    /** Where FIT_CENTER draws the picture inside the padding. */
    private void updateImageRect() {
        mImageRect.setEmpty();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (mSrcBitmap == null || width <= 0 || height <= 0) {
            return;
        }
        // The smaller of the two fit ratios keeps the whole picture visible, and the leftover
        // space is split evenly to centre it.
        float scale = Math.min((float) width / mSrcBitmap.getWidth(), (float) height / mSrcBitmap.getHeight());
        float w = mSrcBitmap.getWidth() * scale;
        float h = mSrcBitmap.getHeight() * scale;
        float left = getPaddingLeft() + (width - w) / 2;
        float top = getPaddingTop() + (height - h) / 2;
        mImageRect.set(left, top, left + w, top + h);
    }

    private void resetCropRect() {
        updateImageRect();
        if (mImageRect.isEmpty()) {
            mCropRect.setEmpty();
            return;
        }
        float w = mImageRect.width();
        float h = mImageRect.height();
        // With a fixed ratio whose parts are both positive, the window is trimmed on the side that
        // is too long: a 500 x 250 picture rect with ratio 1:1 gives 250 x 250. Otherwise the
        // window covers the whole picture.
        if (mFixedAspectRatio && mAspectRatioX > 0 && mAspectRatioY > 0) {
            float ratio = (float) mAspectRatioX / mAspectRatioY;
            if (w / h > ratio) {
                w = h * ratio;
            } else {
                h = w / ratio;
            }
        }
        float left = mImageRect.centerX() - w / 2;
        float top = mImageRect.centerY() - h / 2;
        mCropRect.set(left, top, left + w, top + h);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a picture or a window, the touch is handled by the ImageView as usual.
        if (mSrcBitmap == null || mCropRect.isEmpty()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false when the press lands outside the window means this gesture's
                // later events do not come here.
                mMoving = mCropRect.contains(event.getX(), event.getY());
                mLastX = event.getX();
                mLastY = event.getY();
                return mMoving;
            case MotionEvent.ACTION_MOVE:
                if (mMoving) {
                    float dx = event.getX() - mLastX;
                    float dy = event.getY() - mLastY;
                    // The step is clamped so the window stays inside the picture: a move of 40 px
                    // right with only 10 px left before the picture's right edge moves it 10.
                    dx = Math.max(mImageRect.left - mCropRect.left, Math.min(mImageRect.right - mCropRect.right, dx));
                    dy = Math.max(mImageRect.top - mCropRect.top, Math.min(mImageRect.bottom - mCropRect.bottom, dy));
                    mCropRect.offset(dx, dy);
                    mLastX = event.getX();
                    mLastY = event.getY();
                    invalidate();
                }
                return true;
            default:
                // Up, cancel and any other action end the drag.
                mMoving = false;
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCropRect.isEmpty()) {
            return;
        }
        // The four shade bands cover the picture outside the window without overlapping.
        // Full-width bands lie above and below the window, and the side strips run only between
        // its top and bottom.
        canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, mCropRect.top, mShadePaint);
        canvas.drawRect(mImageRect.left, mCropRect.bottom, mImageRect.right, mImageRect.bottom, mShadePaint);
        canvas.drawRect(mImageRect.left, mCropRect.top, mCropRect.left, mCropRect.bottom, mShadePaint);
        canvas.drawRect(mCropRect.right, mCropRect.top, mImageRect.right, mCropRect.bottom, mShadePaint);
        canvas.drawRect(mCropRect, mBorderPaint);
    }
}
