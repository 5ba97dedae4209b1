/*
 * Frames repeat without end here, the index wrapping to 0 after the last one while running, unlike
 * android-gif-drawable, which stops once the GIF's loop count is reached.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for android-gif-drawable's GifDrawable, whose decoder is native code for Android
 * devices only. It decodes every frame of the GIF resource up front with Glide's pure-Java GIF
 * decoder, draws the current frame, and steps through the frames while running.
 */
public class GifDrawable extends Drawable implements Animatable {
    private final Bitmap[] frames;
    private final int[] delays;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int currentFrame = 0;
    private boolean running = false;
    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            seekToFrame((currentFrame + 1) % frames.length);
            if (running) {
                scheduleSelf(this, SystemClock.uptimeMillis() + delays[currentFrame]);
            }
        }
    };

    public GifDrawable(Resources res, int id) throws IOException {
        byte[] data;
        try (InputStream in = res.openRawResource(id)) {
            data = in.readAllBytes();
        }
        StandardGifDecoder decoder = new StandardGifDecoder(new GifDecoder.BitmapProvider() {
            public Bitmap obtain(int width, int height, Bitmap.Config config) {
                return Bitmap.createBitmap(width, height, config);
            }
            public void release(Bitmap bitmap) {
            }
            public byte[] obtainByteArray(int size) {
                return new byte[size];
            }
            public void release(byte[] bytes) {
            }
            public int[] obtainIntArray(int size) {
                return new int[size];
            }
            public void release(int[] array) {
            }
        });
        if (decoder.read(data) != GifDecoder.STATUS_OK || decoder.getFrameCount() == 0) {
            throw new IOException("GIF can't be decoded: " + res.getResourceName(id));
        }
        frames = new Bitmap[decoder.getFrameCount()];
        delays = new int[frames.length];
        for (int i = 0; i < frames.length; i++) {
            decoder.advance();
            delays[i] = Math.max(20, decoder.getDelay(i));
            frames[i] = decoder.getNextFrame();
        }
    }

    public int getNumberOfFrames() {
        return frames.length;
    }

    public int getCurrentFrameIndex() {
        return currentFrame;
    }

    public void seekToFrame(int frameIndex) {
        currentFrame = frameIndex;
        invalidateSelf();
    }

    /** A copy, so it outlives recycle(). */
    public Bitmap getCurrentFrame() {
        return frames[currentFrame].copy(Bitmap.Config.ARGB_8888, false);
    }

    /** Stops the animation and frees the decoded frames; the drawable draws no more. */
    public void recycle() {
        stop();
        for (Bitmap frame : frames) {
            frame.recycle();
        }
    }

    @Override
    public void start() {
        running = true;
        scheduleSelf(nextFrame, SystemClock.uptimeMillis() + delays[currentFrame]);
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(nextFrame);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(frames[currentFrame], null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return frames[0].getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return frames[0].getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
