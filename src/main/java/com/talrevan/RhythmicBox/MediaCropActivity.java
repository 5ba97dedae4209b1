/*
 * Shows a still preview of an image or a video's first sync frame from the URI passed in the
 * intent, lets the user place a crop area on it, and returns that area as three ratios in the
 * result. A missing extra, a null frame or any load error finishes the activity without setting a
 * result, so the caller receives RESULT_CANCELED.
 */
package com.talrevan.RhythmicBox;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.talrevan.RhythmicBox.View.CropImageView;

public class MediaCropActivity extends AppCompatActivity {

    private static final String TAG = "MediaCropActivity";

    /**
     * Intent extra keys: the first two are required inputs, the three ratio keys are filled in on
     * confirm.
     */
    public static final String EXTRA_MEDIA_URI = "extra_media_uri";
    public static final String EXTRA_MEDIA_TYPE = "extra_media_type";
    public static final String EXTRA_CROP_X_RATIO = "extra_crop_x_ratio";
    public static final String EXTRA_CROP_Y_RATIO = "extra_crop_y_ratio";
    public static final String EXTRA_CROP_SIZE_RATIO = "extra_crop_size_ratio";
    public static final String MEDIA_TYPE_IMAGE = "image";
    public static final String MEDIA_TYPE_VIDEO = "video";

    private CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_media_crop);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.cropRoot), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        cropImageView = findViewById(R.id.cropImageView);
        TextView title = findViewById(R.id.cropTitle);

        String uriString = getIntent().getStringExtra(EXTRA_MEDIA_URI);
        String mediaType = getIntent().getStringExtra(EXTRA_MEDIA_TYPE);
        if (uriString == null || mediaType == null) {
            finish();
            return;
        }

        // Any type other than "video" gets the image title, matching loadPreviewBitmap, which also
        // treats every non-video type as an image.
        title.setText(MEDIA_TYPE_VIDEO.equals(mediaType) ? R.string.crop_video_title : R.string.crop_image_title);
        try {
            Bitmap previewBitmap = loadPreviewBitmap(Uri.parse(uriString), mediaType);
            if (previewBitmap == null) {
                finish();
                return;
            }
            cropImageView.setImageBitmap(previewBitmap);
        } catch (Exception e) {
            Log.e(TAG, "load preview failed", e);
            finish();
        }
    }

    public void onCropBack(View view) {
        finish();
    }

    /**
     * The ratios are written onto the launching intent itself and returned, so the result also
     * carries the original URI and media type extras.
     */
    public void onCropConfirm(View view) {
        CropImageView.CropResult cropResult = cropImageView.getCropResult();
        getIntent().putExtra(EXTRA_CROP_X_RATIO, cropResult.xRatio);
        getIntent().putExtra(EXTRA_CROP_Y_RATIO, cropResult.yRatio);
        getIntent().putExtra(EXTRA_CROP_SIZE_RATIO, cropResult.sizeRatio);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Videos go through MediaMetadataRetriever and everything else through MediaStore, which
     * decodes the full image.
     */
    private Bitmap loadPreviewBitmap(Uri uri, String mediaType) throws Exception {
        if (MEDIA_TYPE_VIDEO.equals(mediaType)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(this, uri);
                // Time 0 with OPTION_CLOSEST_SYNC takes the key frame nearest the start; this can
                // be null, which onCreate treats as a failure.
                return retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } finally {
                // Release runs in finally so the retriever is freed even when setDataSource or
                // frame extraction throws.
                retriever.release();
            }
        }
        return MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
    }
}
