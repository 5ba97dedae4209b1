package com.talrevan.RhythmicBox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/** GIFActivity's jobs against the LED screen stand-in, and MediaCropActivity's rules. */
@RunWith(RobolectricTestRunner.class)
public class GIFActivityTest {
    private final LedScreen screen = new LedScreen();

    @After
    public void drop() {
        screen.disconnect();
    }

    /** Frame f's colour at (x, y). */
    private interface Pixel {
        int at(int f, int x, int y);
    }

    private GIFActivity open() {
        MainActivity main = Host.connect(screen);
        GIFActivity gif = Host.open(main, main::gotoGIF);
        screen.frames.clear();
        return gif;
    }

    /** A pager's page: FragmentPagerAdapter tags it by the pager's id and position. */
    private static View page(GIFActivity gif, int position) {
        return gif.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_gif + ":" + position).getView();
    }

    /** Sends; after GIF complete, returns the data blocks' payloads, concatenated. */
    private byte[] send(GIFActivity gif) {
        gif.sendGIF(null);
        Resources res = gif.getResources();
        Host.waitFor(() -> last()[1] == res.getInteger(R.integer.BLE_CMD_H_DATA_COMPLETE));
        assertEquals(res.getInteger(R.integer.BLE_CMD_L_KIND_GIF), last()[2]);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] frame : screen.frames) {
            if (frame[1] == res.getInteger(R.integer.BLE_CMD_H_DATA)) {
                data.write(frame, 5, 384);
            }
        }
        return data.toByteArray();
    }

    private byte[] last() {
        return screen.frames.isEmpty() ? new byte[3] : screen.frames.get(screen.frames.size() - 1);
    }

    /** What the screen takes: 3072 bytes a 32x32 frame, column by column, R G B. */
    private static byte[] rgb(int frames, Pixel pixel) {
        byte[] out = new byte[frames * 3072];
        for (int i = 0; i < out.length; i += 3) {
            int xy = i % 3072 / 3, c = pixel.at(i / 3072, xy / 32, xy % 32);
            out[i] = (byte) Color.red(c);
            out[i + 1] = (byte) Color.green(c);
            out[i + 2] = (byte) Color.blue(c);
        }
        return out;
    }

    @Test
    public void sendsEveryFrameOfThePickedPresetGif() throws Exception {
        GIFActivity gif = open();
        gif.findViewById(R.id.style2).performClick();
        GridView grid = page(gif, 1).findViewById(R.id.GIFGridView1_);
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        byte[] sent = send(gif);

        // c3g, decoded by the JDK's GIF reader, not the app's.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(gif.getResources().openRawResource(R.drawable.c3g)));
        BufferedImage[] frames = new BufferedImage[reader.getNumImages(true)];
        for (int f = 0; f < frames.length; f++) {
            frames[f] = reader.read(f);
        }
        assertArrayEquals(rgb(frames.length, (f, x, y) -> frames[f].getRGB(x, y)), sent);
    }

    /** Answers the video permission request as the system would; returns the picker opened, if any. */
    private static Intent answer(GIFActivity gif, int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(gif).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_VIDEO, asked.requestedPermissions[0]);
        shadowOf(gif).clearNextStartedActivities(); // the permission dialog, and older ones
        gif.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result});
        ShadowActivity.IntentForResult picker = shadowOf(gif).getNextStartedActivityForResult();
        return picker == null ? null : picker.intent;
    }

    /** A 2 s video the retriever knows, with w x h frames 100 ms apart. */
    private static Uri video(Context context, int frames, int w, int h, Pixel pixels) {
        Uri uri = Uri.parse("content://media/external/video/media/" + w);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        for (int f = 0; f < frames; f++) {
            int[] px = new int[w * h];
            for (int i = 0; i < px.length; i++) {
                px[i] = pixels.at(f, i % w, i / w);
            }
            ShadowMediaMetadataRetriever.addFrame(context, uri, f * 100_000L, Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888));
        }
        return uri;
    }

    @Test
    public void sendsTheCropOfAPickedVideo() {
        GIFActivity gif = open();
        gif.findViewById(R.id.style4).performClick();
        View page = page(gif, 3);
        page.findViewById(R.id.customSelectVideoButton).performClick();
        Intent picker = answer(gif, PackageManager.PERMISSION_GRANTED);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, picker.getData());

        // 40x40 frames: a white 4-pixel edge round a red half (darker each frame) and a blue half.
        // The default crop, a centred square of 80%, leaves the 32x32 inside.
        Pixel inside = (f, x, y) -> x < 16 ? Color.rgb(250 - 10 * f, 0, 0) : Color.BLUE;
        Uri uri = video(gif, 20, 40, 40, (f, x, y) ->
                x < 4 || y < 4 || x >= 36 || y >= 36 ? Color.WHITE : inside.at(f, x - 4, y - 4));
        shadowOf(gif).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        Intent cropping = shadowOf(gif).getNextStartedActivityForResult().intent;
        MediaCropActivity crop = Robolectric.buildActivity(MediaCropActivity.class, cropping).setup().get();
        crop.onCropConfirm(null);
        shadowOf(gif).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        ImageView preview = page.findViewById(R.id.customGifPreview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertArrayEquals(rgb(1, inside), rgb(1, (f, x, y) -> shown.getPixel(x, y)));
        assertArrayEquals(rgb(20, inside), send(gif));
    }

    @Test
    public void customPageWithoutVideoPermissionOrLinkOnlyToasts() {
        GIFActivity gif = open();
        gif.findViewById(R.id.style4).performClick();
        gif.sendGIF(null);
        assertEquals(gif.getString(R.string.custom_select_video_hint), ShadowToast.getTextOfLatestToast());
        page(gif, 3).findViewById(R.id.customSelectVideoButton).performClick();
        assertNull(answer(gif, PackageManager.PERMISSION_DENIED));
        assertEquals("无打开相册权限，请在设置里打开", ShadowToast.getTextOfLatestToast());
        screen.disconnect();
        gif.findViewById(R.id.style1).performClick();
        gif.sendGIF(null);
        assertEquals("未连接屏幕，请先连接", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.frames.isEmpty());
    }

    @Test
    public void speedSliderStartsAtTheStatusAndSendsEachChange() {
        screen.gif_delay_level = 30;
        GIFActivity gif = open();
        gif.changeGIFSpeed(null);
        SeekBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.mySeekBar);
        assertEquals(71, bar.getProgress());
        bar.setProgress(41);
        assertEquals(1, screen.frames.size());
        assertEquals(gif.getResources().getInteger(R.integer.BLE_CMD_H_GIF_SPEED), last()[1]);
        assertEquals(60, last()[2]);
    }

    @Test
    public void cropScreenNeedsBothExtrasAndReturnsItsDefaultCrop() {
        // A 200x100 frame: the crop is a centred square of 80% of the height.
        Uri uri = video(RuntimeEnvironment.getApplication(), 1, 200, 100, (f, x, y) -> Color.GREEN);
        Intent intent = new Intent().putExtra(MediaCropActivity.EXTRA_MEDIA_URI, uri.toString());
        MediaCropActivity bare = Robolectric.buildActivity(MediaCropActivity.class, intent).create().get();
        assertTrue(bare.isFinishing());
        assertNull(shadowOf(bare).getResultIntent());

        intent.putExtra(MediaCropActivity.EXTRA_MEDIA_TYPE, "video");
        MediaCropActivity crop = Robolectric.buildActivity(MediaCropActivity.class, intent).setup().get();
        crop.onCropConfirm(null);
        Intent result = shadowOf(crop).getResultIntent();
        assertEquals(0.3f, result.getFloatExtra(MediaCropActivity.EXTRA_CROP_X_RATIO, -1), 1e-4);
        assertEquals(0.1f, result.getFloatExtra(MediaCropActivity.EXTRA_CROP_Y_RATIO, -1), 1e-4);
        assertEquals(0.8f, result.getFloatExtra(MediaCropActivity.EXTRA_CROP_SIZE_RATIO, -1), 1e-4);
    }
}
