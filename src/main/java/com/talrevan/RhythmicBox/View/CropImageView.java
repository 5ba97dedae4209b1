/*
 * A view that draws a bitmap letterboxed inside its padding, dims everything outside a square crop
 * frame, and lets the user drag the frame with one finger or resize it by pinching.
 * updateImageRect fits the bitmap into the view and resets the frame. The touch and scale
 * callbacks move or resize the frame and then pull it back inside the image. getCropResult
 * converts the frame from view coordinates into fractions of the bitmap. imageRect and cropRect
 * are shared by all of these and only hold real values once both a bitmap and a nonzero view size
 * have been seen.
 */
package com.talrevan.RhythmicBox.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class CropImageView extends View {

    /**
     * Smallest frame side as a fraction of the image's shorter displayed side; it is also the
     * lower bound for sizeRatio in getCropResult.
     */
    private static final float MIN_CROP_RATIO = 0.2f;

    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();

    private Bitmap sourceBitmap;

    private final ScaleGestureDetector scaleDetector;

    /**
     * Set on ACTION_DOWN only when the touch starts inside the frame, so presses elsewhere never
     * move it.
     */
    private boolean isDragging = false;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        dimPaint.setColor(Color.parseColor("#99000000"));
        dimPaint.setStyle(Paint.Style.FILL);

        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4f);

        // Each onScale factor multiplies the current frame side.
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        scaleCropRect(detector.getScaleFactor());
                        return true;
                    }
                });
    }

    /**
     * If the view has no size yet, updateImageRect does nothing and onSizeChanged fills the
     * rectangles later.
     */
    public void setImageBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
        updateImageRect();
        requestLayout();
        invalidate();
    }

    /**
     * Returns (0, 0, 1) until the image has been laid out. xRatio is relative to bitmap width,
     * yRatio to bitmap height, and sizeRatio to the shorter side. For example, a 1000x500 bitmap
     * in a 500x500 view gives imageRect (0,125,500,375) and a default frame (150,150,350,350).
     * That makes cropX 300, cropY 50 and cropSize 400, so the result is (0.3, 0.1, 0.8).
     */
    public CropResult getCropResult() {
        if (sourceBitmap == null || imageRect.width() <= 0 || imageRect.height() <= 0) {
            return new CropResult(0f, 0f, 1f);
        }

        float cropX = (cropRect.left - imageRect.left) / imageRect.width() * sourceBitmap.getWidth();
        float cropY = (cropRect.top - imageRect.top) / imageRect.height() * sourceBitmap.getHeight();
        float cropSize = cropRect.width() / imageRect.width() * sourceBitmap.getWidth();
        float imageMinSide = Math.min(sourceBitmap.getWidth(), sourceBitmap.getHeight());

        return new CropResult(
                clamp(cropX / sourceBitmap.getWidth(), 0f, 1f),
                clamp(cropY / sourceBitmap.getHeight(), 0f, 1f),
                clamp(cropSize / imageMinSide, MIN_CROP_RATIO, 1f)
        );
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageRect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sourceBitmap == null) {
            return;
        }

        // A null source rectangle scales the whole bitmap into imageRect.
        canvas.drawBitmap(sourceBitmap, null, imageRect, imagePaint);
        drawMask(canvas);
        canvas.drawRect(cropRect, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sourceBitmap == null) {
            return false;
        }

        // The detector sees every event, including first-finger down and last-finger up, so it can
        // follow a pinch from its start.
        scaleDetector.onTouchEvent(event);
        // While two or more fingers are down only scaling happens, and lastX and lastY keep their
        // earlier values.
        if (event.getPointerCount() > 1) {
            return true;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isDragging = cropRect.contains(event.getX(), event.getY());
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    moveCropRect(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void drawMask(Canvas canvas) {
        // The top and bottom bands span the full image width, and the side bands cover only the
        // rows between them, so no area is dimmed twice.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, dimPaint);
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, dimPaint);
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, dimPaint);
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, dimPaint);
    }

    private void updateImageRect() {
        // Each call that gets past this check also recentres the frame, which discards any drag or
        // pinch.
        if (sourceBitmap == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }

        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float imageWidth = sourceBitmap.getWidth();
        float imageHeight = sourceBitmap.getHeight();
        // The smaller ratio fits the whole bitmap. For example, 1000x500 in a 500x500 view gives
        // 0.5, a 500x250 picture with 125 px above and below.
        float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
        float drawWidth = imageWidth * scale;
        float drawHeight = imageHeight * scale;
        float left = getPaddingLeft() + (viewWidth - drawWidth) / 2f;
        float top = getPaddingTop() + (viewHeight - drawHeight) / 2f;

        imageRect.set(left, top, left + drawWidth, top + drawHeight);

        // The initial frame is a square 80% of the shorter displayed side.
        float side = Math.min(imageRect.width(), imageRect.height()) * 0.8f;
        float centerX = imageRect.centerX();
        float centerY = imageRect.centerY();
        cropRect.set(centerX - side / 2f, centerY - side / 2f, centerX + side / 2f, centerY + side / 2f);
    }

    private void moveCropRect(float dx, float dy) {
        cropRect.offset(dx, dy);
        constrainCropRect();
        invalidate();
    }

    private void scaleCropRect(float factor) {
        float minSide = Math.min(imageRect.width(), imageRect.height()) * MIN_CROP_RATIO;
        float maxSide = Math.min(imageRect.width(), imageRect.height());
        // The side stays between 20% and 100% of the image's shorter side, so the square always
        // fits and constrainCropRect only has to shift it.
        float newSide = clamp(cropRect.width() * factor, minSide, maxSide);
        float centerX = cropRect.centerX();
        float centerY = cropRect.centerY();

        cropRect.set(centerX - newSide / 2f, centerY - newSide / 2f, centerX + newSide / 2f, centerY + newSide / 2f);
        constrainCropRect();
        invalidate();
    }

    /**
     * Only translates the frame back inside imageRect and never resizes it; this relies on the
     * side already being no larger than the image's shorter side.
     */
    private void constrainCropRect() {
        float offsetX = 0f;
        float offsetY = 0f;

        if (cropRect.left < imageRect.left) {
            offsetX = imageRect.left - cropRect.left;
        } else if (cropRect.right > imageRect.right) {
            offsetX = imageRect.right - cropRect.right;
        }

        if (cropRect.top < imageRect.top) {
            offsetY = imageRect.top - cropRect.top;
        } else if (cropRect.bottom > imageRect.bottom) {
            offsetY = imageRect.bottom - cropRect.bottom;
        }

        cropRect.offset(offsetX, offsetY);
    }

    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Crop position and size as fractions of the source bitmap, clamped by getCropResult.
     */
    public static class CropResult {
        public final float xRatio;
        public final float yRatio;
        public final float sizeRatio;

        public CropResult(float xRatio, float yRatio, float sizeRatio) {
            this.xRatio = xRatio;
            this.yRatio = yRatio;
            this.sizeRatio = sizeRatio;
        }
    }
}
