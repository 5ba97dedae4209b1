/*
 * Each test connects through Host to an LedScreen, opens GIFActivity from MainActivity's menu, and
 * checks the bytes the screen received against expected RGB frames. The cases are a preset GIF
 * decoded by the JDK, a picked video's cropped frames, the cut to 30 frames for a long video, the
 * toasts for a missing video, permission or link, and the speed command. Videos are registered
 * with Robolectric's ShadowMediaMetadataRetriever before being picked. The last test drives
 * MediaCropActivity directly to check its extras and its default crop ratios.
 */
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

import com.talrevan.RhythmicBox.View.CropImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/** GIFActivity's jobs against the LED screen stand-in, and MediaCropActivity's rules. */
@RunWith(RobolectricTestRunner.class)
public class GIFActivityTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own screen with an empty
     * frame list.
     */
    private final LedScreen screen = new LedScreen();

    @After
    public void drop() {
        // ECBLE keeps its link in static fields, so without this disconnect the next test would
        // start already connected.
        screen.disconnect();
    }

    private GIFActivity open() {
        MainActivity main = Host.connect(screen);
        GIFActivity gif = Host.open(main, main::gotoGIF);
        // The frames sent while connecting and opening are dropped, so the later comparisons see
        // only what the test itself sent.
        screen.frames.clear();
        return gif;
    }

    @Test
    public void sendsEveryFrameOfThePickedPresetGif() throws Exception {
        GIFActivity gif = open();
        // style2 selects page index 1. The click on item 2 then selects the third GIF on that
        // page, which is c3g.
        gif.findViewById(R.id.style2).performClick();
        GridView grid = Host.page(gif, R.id.vp_gif, 1).findViewById(R.id.GIFGridView1_);
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        // send waits for DATA_COMPLETE, checks that the kind is GIF, and returns the 384-byte
        // payloads of all data frames joined together.
        byte[] sent = Host.send(screen, gif::sendGIF, R.integer.BLE_CMD_L_KIND_GIF);

        // c3g, decoded by the JDK's GIF reader, not the app's.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(gif.getResources().openRawResource(R.drawable.c3g)));
        // getNumImages(true) scans the whole stream so that every frame is counted.
        BufferedImage[] frames = new BufferedImage[reader.getNumImages(true)];
        for (int f = 0; f < frames.length; f++) {
            frames[f] = reader.read(f);
        }
        // Host.rgb reads x and y from 0 to 31, so c3g's frames must be at least 32x32. Equality
        // means every frame arrived in order, column by column.
        assertArrayEquals(Host.rgb(frames.length, (f, x, y) -> frames[f].getRGB(x, y)), sent);
    }

    /** A video the retriever knows, lasting ms, with w x h frames 100 ms apart. */
    private static Uri video(Context context, String ms, int frames, int w, int h, Host.Pixel pixels) {
        // The uri joins w and ms, for example 40 and "2000" give ".../402000", so this file's
        // videos each get a distinct uri.
        Uri uri = Uri.parse("content://media/external/video/media/" + w + ms);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, ms);
        for (int f = 0; f < frames; f++) {
            int[] px = new int[w * h];
            // i runs row by row. For w = 40 and i = 45, the pixel is x = 5, y = 1.
            for (int i = 0; i < px.length; i++) {
                px[i] = pixels.at(f, i % w, i / w);
            }
            // The frame time is in microseconds, so frame f sits at f × 100 ms. For example, 20
            // frames cover 0 to 1900 ms of a 2000 ms video.
            ShadowMediaMetadataRetriever.addFrame(context, uri, f * 100_000L, Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888));
        }
        return uri;
    }

    /** On page 4: selects the video, grants the permission, picks uri and confirms its crop; returns the page. */
    private static View pickVideo(GIFActivity gif, Uri uri) {
        gif.findViewById(R.id.style4).performClick();
        View page = Host.page(gif, R.id.vp_gif, 3);
        page.findViewById(R.id.customSelectVideoButton).performClick();
        Intent picker = Host.answer(gif, Manifest.permission.READ_MEDIA_VIDEO, PackageManager.PERMISSION_GRANTED);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, picker.getData());
        shadowOf(gif).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // The picker's result makes GIFActivity start MediaCropActivity for a result. That intent
        // is built here into a real crop activity.
        Intent cropping = shadowOf(gif).getNextStartedActivityForResult().intent;
        MediaCropActivity crop = Robolectric.buildActivity(MediaCropActivity.class, cropping).setup().get();
        // Confirming without touching the view returns the default centred crop.
        crop.onCropConfirm(null);
        shadowOf(gif).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        return page;
    }

    @Test
    public void sendsTheCropOfAPickedVideo() {
        GIFActivity gif = open();
        // 40x40 frames: a white 4-pixel edge round a red half (darker each frame) and a blue half.
        // The default crop, a centred square of 80%, leaves the 32x32 inside.
        Host.Pixel inside = (f, x, y) -> x < 16 ? Color.rgb(250 - 10 * f, 0, 0) : Color.BLUE;
        // The 40x40 video crops to a square of 32 pixels (80% of 40), offset by (40 - 32) / 2 = 4.
        // That is exactly the inner area, so no scaling takes place.
        View page = pickVideo(gif, video(gif, "2000", 20, 40, 40, (f, x, y) ->
                x < 4 || y < 4 || x >= 36 || y >= 36 ? Color.WHITE : inside.at(f, x - 4, y - 4)));

        ImageView preview = page.findViewById(R.id.customGifPreview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // The preview is compared with frame 0 only.
        assertArrayEquals(Host.rgb(1, inside), Host.rgb(1, (f, x, y) -> shown.getPixel(x, y)));
        // All 20 frames must arrive, which is 20 × 3072 = 61440 bytes.
        assertArrayEquals(Host.rgb(20, inside), Host.send(screen, gif::sendGIF, R.integer.BLE_CMD_L_KIND_GIF));
    }

    @Test
    public void aVideoOverThreeSecondsIsCutToItsFirstThirtyFrames() {
        GIFActivity gif = open();
        // With red at 5f, frame 29 has 145 and frame 49 has 245, so any extra frame after the cut
        // would change the bytes.
        Host.Pixel red = (f, x, y) -> Color.rgb(5 * f, 0, 0);
        pickVideo(gif, video(gif, "5000", 50, 32, 32, red));
        assertTrue(ShadowToast.showedToast("仅支持3秒内视频，已自动截取前3秒"));
        // Thirty frames at 100 ms steps cover 0 to 2900 ms, the first three seconds.
        assertArrayEquals(Host.rgb(30, red), Host.send(screen, gif::sendGIF, R.integer.BLE_CMD_L_KIND_GIF));
    }

    @Test
    public void customPageWithoutVideoPermissionOrLinkOnlyToasts() {
        GIFActivity gif = open();
        gif.findViewById(R.id.style4).performClick();
        // The custom page has no video yet, so sending only shows the hint.
        gif.sendGIF(null);
        assertEquals(gif.getString(R.string.custom_select_video_hint), ShadowToast.getTextOfLatestToast());
        Host.page(gif, R.id.vp_gif, 3).findViewById(R.id.customSelectVideoButton).performClick();
        // After a denial no picker is started, and answer returns null.
        assertNull(Host.answer(gif, Manifest.permission.READ_MEDIA_VIDEO, PackageManager.PERMISSION_DENIED));
        assertEquals("无打开相册权限，请在设置里打开", ShadowToast.getTextOfLatestToast());
        // After the link drops, sending from a preset page only toasts, and the screen receives
        // nothing.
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
        // Both checked pairs add up to 101: level 30 shows as progress 71, and progress 41 sends
        // level 60.
        assertEquals(71, bar.getProgress());
        bar.setProgress(41);
        // A single slider change sends exactly one frame, with byte 1 the speed command and byte 2
        // the new level.
        assertEquals(1, screen.frames.size());
        assertEquals(gif.getResources().getInteger(R.integer.BLE_CMD_H_GIF_SPEED), Host.last(screen)[1]);
        assertEquals(60, Host.last(screen)[2]);
    }

    @Test
    public void cropScreenNeedsBothExtrasAndReturnsItsDefaultCrop() {
        // A 200x100 frame: the crop is a centred square of 80% of the height.
        Uri uri = video(RuntimeEnvironment.getApplication(), "2000", 1, 200, 100, (f, x, y) -> Color.GREEN);
        Intent intent = new Intent().putExtra(MediaCropActivity.EXTRA_MEDIA_URI, uri.toString());
        // With only create(), an intent lacking the media type is enough to make the activity
        // finish without setting a result.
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

        // A new image on the laid-out view gets its own centred crop.
        CropImageView view = crop.findViewById(R.id.cropImageView);
        // For a 100x200 image the side is again 80 px, so x = 10 / 100 = 0.1 and y = 60 / 200 =
        // 0.3.
        view.setImageBitmap(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
        // Idling runs the view's posted layout work, which applies the new crop.
        Host.idle(100);
        assertEquals(0.1f, view.getCropResult().xRatio, 1e-4);
        assertEquals(0.3f, view.getCropResult().yRatio, 1e-4);
    }
}
