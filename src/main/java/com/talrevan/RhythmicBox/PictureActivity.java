/*
 * Shows five pager pages and keeps currentIndex in step with swipes, with tab clicks and with a
 * finished crop, so sendPicture knows which page's picture to upload. A custom image goes through
 * four steps: a permission request, the system image picker, MediaCropActivity, and then
 * cropAndScaleFrame. The result is kept in customImage and shown on the fifth page. When the link
 * is up, sendPicture takes either customImage or the selected preset decoded and scaled to 32x32,
 * turns that single bitmap into bytes and starts the send tasks.
 */
package com.talrevan.RhythmicBox;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.talrevan.RhythmicBox.Adapter.PageAdapter;
import com.talrevan.RhythmicBox.DataBean.MCUMsg;
import com.talrevan.RhythmicBox.Fragment.PictureFragment1;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picture screen, the twin of GIFActivity: pages 1-4 hold the preset pictures, page 5 a picked
 * image cropped on MediaCropActivity. Send uploads the chosen picture as one 32x32 frame.
 */
public class PictureActivity extends BaseActivity {
    /**
     * selectYourImage uses this request code; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private static final int PERMISSION_REQUEST_CODE = 102;
    private static final String TAG = "PictureActivity";
    /**
     * This is the position of the fifth page in both pictureFragments and the pager. It must equal
     * pictures.length (4), because every lower position is used as an index into pictures.
     */
    private static final int CUSTOM_PAGE = 4;
    /**
     * These are the labels under the five tab titles. onBottonState recolours them to mark the
     * current page.
     */
    private TextView[] styleTexts;
    private ViewPager mViewPager;
    /**
     * It starts at 0, which matches the pager's first item, and onBottonState is first called with
     * that value.
     */
    private int currentIndex = 0;
    private PictureFragment1[] pictureFragments;
    private ActivityResultLauncher<Intent> getContentImage;
    private ActivityResultLauncher<Intent> getCropResult;
    /**
     * The picker callback keeps this uri, and the crop callback reopens the image from it. A crop
     * result that arrives while it is still null is ignored.
     */
    private Uri customImageUri;
    /**
     * The picked image, cropped and scaled to 32x32, or null while none is chosen.
     */
    private Bitmap customImage;

    /**
     * One array a preset page. sendPicture indexes them with the position the page's fragment
     * reports, so both keep the same order.
     */
    int[][] pictures = {
            {R.drawable.e1, R.drawable.e2, R.drawable.e3, R.drawable.e4, R.drawable.e5, R.drawable.e6, R.drawable.e7, R.drawable.e8, R.drawable.e9, R.drawable.e10, R.drawable.e11, R.drawable.e12, R.drawable.e13, R.drawable.e14, R.drawable.e15, R.drawable.e16},
            {R.drawable.c1, R.drawable.c2, R.drawable.c3, R.drawable.c4, R.drawable.c5, R.drawable.c6, R.drawable.c7, R.drawable.c8, R.drawable.c9, R.drawable.c10, R.drawable.c11, R.drawable.c12, R.drawable.c13, R.drawable.c14, R.drawable.c15, R.drawable.c16, R.drawable.c17, R.drawable.c18, R.drawable.c19, R.drawable.c20, R.drawable.c21, R.drawable.c22, R.drawable.c23},
            {R.drawable.d1, R.drawable.d2, R.drawable.d3, R.drawable.d4, R.drawable.d5, R.drawable.d6, R.drawable.d7, R.drawable.d8, R.drawable.d9, R.drawable.d10, R.drawable.d11, R.drawable.d12, R.drawable.d13, R.drawable.d14, R.drawable.d15, R.drawable.d16, R.drawable.d17, R.drawable.d18, R.drawable.d19, R.drawable.d20, R.drawable.d21, R.drawable.d22, R.drawable.d23, R.drawable.d24, R.drawable.d25, R.drawable.d26, R.drawable.d27, R.drawable.d28, R.drawable.d29, R.drawable.d30, R.drawable.d31},
            {R.drawable.z1, R.drawable.z2, R.drawable.z3, R.drawable.z4, R.drawable.z5, R.drawable.z6, R.drawable.z7, R.drawable.z8, R.drawable.z9, R.drawable.z10, R.drawable.z11, R.drawable.z12, R.drawable.z13, R.drawable.z14, R.drawable.z15, R.drawable.z16, R.drawable.z17, R.drawable.z18, R.drawable.z19, R.drawable.z20, R.drawable.z21, R.drawable.z22},
    };

    /**
     * The colour DIYPixelGridView's paint starts with.
     */
    public static int getgColor() {
        // The value is a constant and reads no activity state, so it can be called before any
        // activity exists.
        return Color.WHITE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge drawing places the content under the system bars. The insets listener below
        // pads the root view by the bars' sizes to keep the content clear of them.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_graphics);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        // Each preset page receives its drawable ids as a JSON array string; for example,
        // pictures[0] becomes a list of 16 ids. Pages and arrays are matched by position.
        pictureFragments = new PictureFragment1[]{
                PictureFragment1.newInstance("style1", JSON.toJSONString(pictures[0])),
                PictureFragment1.newInstance("style2", JSON.toJSONString(pictures[1])),
                PictureFragment1.newInstance("style3", JSON.toJSONString(pictures[2])),
                PictureFragment1.newInstance("style4", JSON.toJSONString(pictures[3])),
                // The custom-image page gets an empty list because its content comes from a picked image.
                PictureFragment1.newInstance("style5", "[]"),
        };
        // The pager adapter takes a List of Fragment. The typed array is still kept because
        // sendPicture and the crop callback call PictureFragment1 methods on it by index.
        List<Fragment> mFragmentList = new ArrayList<>(Arrays.asList(pictureFragments));

        mViewPager = findViewById(R.id.vp_picture);
        mViewPager.setAdapter(new PageAdapter(getSupportFragmentManager(), mFragmentList));
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // Keeps currentIndex in step with swipes, since sendPicture decides what to send from it.
                currentIndex = i;
                onBottonState(currentIndex);
            }
        });
        // Title ids, text ids and pager pages are paired by index i. All three must keep the same
        // order and the same count of five.
        int[] styleTitleIds = {R.id.style11, R.id.style12, R.id.style13, R.id.style14, R.id.style15};
        int[] styleTextIds = {R.id.styleText11, R.id.styleText12, R.id.styleText13, R.id.styleText14, R.id.styleText15};
        styleTexts = new TextView[styleTextIds.length];
        for (int i = 0; i < styleTextIds.length; i++) {
            styleTexts[i] = findViewById(styleTextIds[i]);
            // The lambda needs an effectively final copy of i, so page holds it.
            int page = i;
            findViewById(styleTitleIds[i]).setOnClickListener(v -> {
                currentIndex = page;
                // The tabs are recoloured here directly because setCurrentItem does not fire
                // onPageSelected when the tapped tab is already the current page.
                onBottonState(currentIndex);
                mViewPager.setCurrentItem(page);
            });
        }
        onBottonState(currentIndex);

        // The launcher is registered in onCreate because activity-result launchers must be
        // registered before the activity starts. A cancelled pick, or one that returns no uri,
        // leaves everything unchanged.
        getContentImage = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null && result.getData().getData() != null) {
                customImageUri = result.getData().getData();
                Intent intent = new Intent(this, MediaCropActivity.class);
                intent.putExtra(MediaCropActivity.EXTRA_MEDIA_URI, customImageUri.toString());
                intent.putExtra(MediaCropActivity.EXTRA_MEDIA_TYPE, MediaCropActivity.MEDIA_TYPE_IMAGE);
                // getCropResult is assigned later in onCreate, but this lambda only runs once a
                // picker result arrives, and by then the field is set.
                getCropResult.launch(intent);
            }
        });
        getCropResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null && customImageUri != null) {
                CropConfig config = CropConfig.from(result.getData());
                // try-with-resources closes the stream. If reading or cropping throws, customImage
                // keeps its previous value and the screen stays where it was.
                try (InputStream in = getContentResolver().openInputStream(customImageUri)) {
                    customImage = cropAndScaleFrame(BitmapFactory.decodeStream(in), config);
                } catch (Exception e) {
                    Log.e(TAG, "read image failed", e);
                    showToast("读取图片失败");
                    return;
                }
                // The preview is updated before the pager switches, so the custom page already
                // shows the new image when it appears.
                pictureFragments[CUSTOM_PAGE].updateCustomPreview(customImage);
                currentIndex = CUSTOM_PAGE;
                mViewPager.setCurrentItem(CUSTOM_PAGE);
                onBottonState(currentIndex);
                showToast(getString(R.string.custom_selected_hint));
            }
        });
    }

    /**
     * Only the label whose index equals position gets the selected colour. A position outside 0 to
     * 4 leaves every label unselected.
     */
    private void onBottonState(int position) {
        for (int i = 0; i < styleTexts.length; i++) {
            styleTexts[i].setTextColor(getResources().getColor(i == position ? R.color.selectedTextColor : R.color.notSelectedTextColor));
        }
    }

    public void back(View view) {
        finish();
    }

    /**
     * The link is checked first, so nothing is decoded when no screen is connected. Either branch
     * yields a single 32x32 bitmap.
     */
    public void sendPicture(View view) {
        if (!ECBLE.BLEConnected()) {
            showToast("未连接屏幕，请先连接");
            return;
        }
        Bitmap bitmap;
        if (currentIndex == CUSTOM_PAGE) {
            // The custom page has no preset pictures, so without a cropped image there is nothing to send.
            if (customImage == null) {
                showToast(getString(R.string.custom_select_image_hint));
                return;
            }
            bitmap = customImage;
        } else {
            int[] src = pictures[currentIndex];
            // The fragment reports which item is selected on its page, and that index picks the
            // drawable id from the same page's array. The full-size drawable is decoded here and
            // scaled by the next line.
            Bitmap picture = BitmapFactory.decodeResource(getResources(), src[pictureFragments[currentIndex].getSelectPictureIndex()]);
            bitmap = Bitmap.createScaledBitmap(picture, 32, 32, true);
        }
        // The bitmap is wrapped in a one-element array, so exactly one frame is converted and
        // sent.
        startSendPictureTasks(this, convertDrawableBmpArrToByteArray(new Bitmap[]{bitmap}));
    }

    public void changePictureSpeed(View view) {
        // The speed dialog reads and writes MCUMsg's picture delay level and sends each change
        // through changePictureSpeedSendMCU.
        selectSpeed(MCUMsg::getPicture_delay_level, MCUMsg::setPicture_delay_level, this::changePictureSpeedSendMCU);
    }

    /**
     * The permission is requested on every tap. The picker itself is only opened from
     * onRequestPermissionsResult, after a grant.
     */
    public void selectYourImage(View view) {
        // From API 33, READ_MEDIA_IMAGES is the permission for reading other apps' images.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only one permission is requested, so only the first result is checked. An empty
            // result array, which Android delivers when the request is cancelled, is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // ACTION_PICK on the external images collection lets the user choose one image.
                // The read-uri flag is added so the returned uri can be opened again when the crop
                // finishes.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getContentImage.launch(intent);
            } else {
                Toast.makeText(this, "无打开相册权限，请在设置里打开", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
