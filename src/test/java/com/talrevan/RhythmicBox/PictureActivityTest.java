/*
 * Opens PictureActivity from a connected MainActivity and checks the picture payload and speed
 * frames it sends to a LedScreen. Tests pick a tab with a style button, reach a ViewPager page
 * through Host.page, and compare the bytes that Host.send returns against Host.rgb built from a
 * pixel function. The custom-image path is followed from start to end: permission answer, media
 * picker result, MediaCropActivity with its default crop, and the result passed back. open()
 * clears the frames after the menu's status query, so each test counts only the frames it causes
 * itself.
 */
package com.talrevan.RhythmicBox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** PictureActivity's jobs against the LED screen stand-in: preset picture, cropped image, speed. */
@RunWith(RobolectricTestRunner.class)
public class PictureActivityTest {
    /**
     * The screen each test talks to; drop() disconnects it after each test.
     */
    private final LedScreen screen = new LedScreen();

    @After
    public void drop() {
        screen.disconnect();
    }

    private PictureActivity open() {
        MainActivity main = Host.connect(screen);
        PictureActivity picture = Host.open(main, main::gotoGraphics);
        // gotoGraphics sends a status query first; clearing it leaves frames holding only what the
        // test triggers.
        screen.frames.clear();
        return picture;
    }

    @Test
    public void sendsThePickedPresetPicture() {
        PictureActivity picture = open();
        picture.findViewById(R.id.style13).performClick();
        // Tab style13 shows page 2 of vp_picture, whose grid holds the preset pictures.
        GridView grid = Host.page(picture, R.id.vp_picture, 2).findViewById(R.id.PictureGridView1);
        // Item 4 of that grid is expected to be drawable d5.
        grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
        byte[] sent = Host.send(screen, picture::sendPicture, R.integer.BLE_CMD_L_KIND_PICTURE);
        Bitmap d5 = BitmapFactory.decodeResource(picture.getResources(), R.drawable.d5);
        // d5 must be 32 pixels wide so its pixels map one to one onto the payload that Host.rgb
        // builds.
        assertEquals(32, d5.getWidth());
        assertArrayEquals(Host.rgb(1, (f, x, y) -> d5.getPixel(x, y)), sent);
    }

    @Test
    public void sendsTheCropOfAPickedImage() {
        PictureActivity picture = open();
        picture.findViewById(R.id.style15).performClick();
        View page = Host.page(picture, R.id.vp_picture, 4);
        page.findViewById(R.id.customSelectImageButton).performClick();
        // Host.answer grants the media permission and returns the intent the activity then starts,
        // here the gallery picker.
        Intent picker = Host.answer(picture, Manifest.permission.READ_MEDIA_IMAGES, PackageManager.PERMISSION_GRANTED);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.getData());

        // A 40x40 PNG: a white 4-pixel edge round a red half and a green half. The default crop,
        // a centred square of 80%, leaves the 32x32 inside.
        Host.Pixel inside = (f, x, y) -> x < 16 ? Color.RED : Color.GREEN;
        int[] px = new int[1600];
        for (int i = 0; i < px.length; i++) {
            // Index i walks the 40x40 grid row by row: i = 45 gives x = 5, y = 1, inside the white
            // edge.
            int x = i % 40, y = i / 40;
            px[i] = x < 4 || y < 4 || x >= 36 || y >= 36 ? Color.WHITE : inside.at(0, x - 4, y - 4);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(px, 40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/1");
        shadowOf(picture.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));

        // Handing the picker a content URI must start MediaCropActivity for a result, marked as an
        // image.
        shadowOf(picture).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        Intent cropping = shadowOf(picture).getNextStartedActivityForResult().intent;
        assertEquals("image", cropping.getStringExtra(MediaCropActivity.EXTRA_MEDIA_TYPE));
        MediaCropActivity crop = Robolectric.buildActivity(MediaCropActivity.class, cropping).setup().get();
        // Confirming with no drag keeps the default crop.
        crop.onCropConfirm(null);
        // The crop's own result code and intent go back to PictureActivity, as the system would
        // deliver them.
        shadowOf(picture).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        ImageView preview = page.findViewById(R.id.customPicturePreview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // Both the preview bitmap and the sent payload must equal the red and green inside, with
        // no white edge left.
        assertArrayEquals(Host.rgb(1, inside), Host.rgb(1, (f, x, y) -> shown.getPixel(x, y)));
        assertArrayEquals(Host.rgb(1, inside), Host.send(screen, picture::sendPicture, R.integer.BLE_CMD_L_KIND_PICTURE));
    }

    @Test
    public void customPageWithoutImageOrPermissionOnlyToasts() {
        PictureActivity picture = open();
        picture.findViewById(R.id.style15).performClick();
        // On the custom page with no image chosen, sending only shows the hint.
        picture.sendPicture(null);
        assertEquals(picture.getString(R.string.custom_select_image_hint), ShadowToast.getTextOfLatestToast());
        Host.page(picture, R.id.vp_picture, 4).findViewById(R.id.customSelectImageButton).performClick();
        // A denied permission returns no picker intent, and a toast explains instead.
        assertNull(Host.answer(picture, Manifest.permission.READ_MEDIA_IMAGES, PackageManager.PERMISSION_DENIED));
        assertEquals("无打开相册权限，请在设置里打开", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.frames.isEmpty());
    }

    @Test
    public void speedSliderStartsAtTheStatusAndSendsEachChange() {
        // The slider position is 101 minus the delay level: a level of 20 shows as 81.
        screen.picture_delay_level = 20;
        PictureActivity picture = open();
        picture.changePictureSpeed(null);
        SeekBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.mySeekBar);
        assertEquals(81, bar.getProgress());
        // Moving the slider sends at once; position 51 goes out as level 101 - 51 = 50.
        bar.setProgress(51);
        assertEquals(1, screen.frames.size());
        assertEquals(picture.getResources().getInteger(R.integer.BLE_CMD_H_PICTURE_SPEED), Host.last(screen)[1]);
        assertEquals(50, Host.last(screen)[2]);
    }
}
