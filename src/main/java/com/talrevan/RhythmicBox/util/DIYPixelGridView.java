/*
 * A 32 by 32 pixel-art canvas drawn centred in the view with 20 px cells, where touching or
 * dragging paints cells in the current color. The cell colors, current color and listener are
 * static, so every instance shares one grid, and the listener given to the third constructor
 * replaces any earlier one. Each touch event is reported to the listener before any painting.
 */
package com.talrevan.RhythmicBox.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.talrevan.RhythmicBox.PictureActivity;

import java.util.Arrays;

public class DIYPixelGridView extends View {
    private static final String TAG = "DIYPixelGridView";

    public interface OnChangeDrawListener{
        void onChangeDraw(int change_x,int change_y,int color);
    }

    private static final int GRID_WIDTH = 32;
    private static final int GRID_HEIGHT = 32;
    private static final int PIXEL_SIZE = 20;
    private static int currentColor = Color.WHITE;
    /**
     * Both drawing and painting index this as x * GRID_WIDTH + y. Cells hold 0 until clearScreen
     * fills them with black.
     */
    private static final int[] pixels = new int[GRID_WIDTH * GRID_HEIGHT];
    private final Paint paint = new Paint();
    private static OnChangeDrawListener onChangeDrawListener;

    public DIYPixelGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DIYPixelGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public DIYPixelGridView(Context context,OnChangeDrawListener onChangeDrawListener) {
        super(context);
        init();
        DIYPixelGridView.onChangeDrawListener = onChangeDrawListener;
    }

    public void setCurrentColor(int color) {
        currentColor = color;
    }

    public void clearScreen() {
        Arrays.fill(pixels, Color.BLACK);
        invalidate();
        forceLayout();
        requestLayout();
        Log.d(TAG, "clearScreen: ");
    }

    private void init() {
        // onDraw sets this color again for each cell before drawing any rectangle.
        paint.setColor(PictureActivity.getgColor());
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.d(TAG, "onDraw: ");
        // Centres the 640 px grid; a view narrower than 640 px gives a negative offset and clips
        // the edges.
        int widthOffset = (getWidth() - GRID_WIDTH * PIXEL_SIZE) / 2;
        int heightOffset = (getHeight() - GRID_HEIGHT * PIXEL_SIZE) / 2;
        for (int x = 0; x < GRID_WIDTH; x++) {
            for (int y = 0; y < GRID_HEIGHT; y++) {
                int left = x * PIXEL_SIZE + widthOffset;
                int top = y *PIXEL_SIZE + heightOffset;
                paint.setColor(pixels[x * GRID_WIDTH + y]);
                canvas.drawRect(left, top, left + PIXEL_SIZE, top + PIXEL_SIZE, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        float widthOffset = (getWidth() - GRID_WIDTH * PIXEL_SIZE) / 2f;
        float heightOffset = (getHeight() - GRID_HEIGHT * PIXEL_SIZE) / 2f;
        // floor, rather than a cast, keeps touches just left of or above the grid negative. For
        // example, with offset 80 a touch at x 70 gives floor(-0.5) = -1, whereas truncation would
        // give 0.
        int x = (int) Math.floor((event.getX() - widthOffset) / PIXEL_SIZE);
        int y = (int) Math.floor((event.getY() - heightOffset) / PIXEL_SIZE);
        // The listener gets every touch action, including up and touches off the grid, so x and y
        // may lie outside 0..31.
        if (onChangeDrawListener != null) {
            onChangeDrawListener.onChangeDraw(x,y,currentColor);
        }
        // Only down and move paint; up and cancel reach the listener alone.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            if (x >= 0 && x < GRID_WIDTH && y >= 0 && y < GRID_HEIGHT) {
                pixels[x * GRID_WIDTH + y] = currentColor;
                invalidate();
            }
        }
        return true;
    }

}
