package com.talrevan.RhythmicBox;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.talrevan.RhythmicBox.Adapter.PageAdapter;
import com.talrevan.RhythmicBox.Fragment.GIFFragment1;
import com.talrevan.RhythmicBox.Fragment.GIFFragment2;
import com.talrevan.RhythmicBox.Fragment.GIFFragment3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

public class GIFActivity extends BaseActivity implements View.OnClickListener {
    private static final int PERMISSION_REQUEST_CODE = 101;
    private static final String TAG = "GIFActivity";
    private TextView styleText1=null ;
    private TextView styleText2=null;
    private TextView styleText3=null;
    private TextView styleText4=null;
    private TextView styleText5=null;
    private LinearLayout styleTitle1=null;
    private LinearLayout styleTitle2=null;
    private LinearLayout styleTitle3=null;
    private LinearLayout styleTitle4=null;
    private LinearLayout styleTitle5=null;
    private ViewPager mViewPager ;
    private List<Fragment> mFragmentList ;
    private int currentIndex = 0;
    private PageAdapter pageAdapter ;
    private GIFFragment1 gifFragment1;
    private GIFFragment2 gifFragment2;
    private GIFFragment3 gifFragment3;
    private GIFFragment1 gifFragment4;
    private ActivityResultLauncher<Intent> getContentVideo;
    private ActivityResultLauncher<Intent> getCropResult;
    private CropConfig customVideoCropConfig;
    private Uri customVideoUri;
    private long customVideoDurationMs = 0;

    /**
     * The fragments receive these arrays as JSON. sendGIF later indexes the same arrays with the
     * position the fragment reports, so both sides must keep the same order.
     */
    int [] emos={R.drawable.e1g,R.drawable.e2g,
            R.drawable.e3g, R.drawable.e4g,
            R.drawable.e5g, R.drawable.e6g,
            R.drawable.e7g, R.drawable.e8g,
            R.drawable.e9g, R.drawable.like,
           };


    int [] cars={R.drawable.c1g,R.drawable.c2g,
            R.drawable.c3g, R.drawable.c4g,
            R.drawable.c5g, R.drawable.c6g,
            R.drawable.c7g, R.drawable.c8g,
            };
    int [] cyis={R.drawable.o1,R.drawable.o2,
            R.drawable.o3, R.drawable.o4,
            R.drawable.o5, R.drawable.o6,
            R.drawable.o7,R.drawable.o8,
            R.drawable.o9, R.drawable.o10,
            R.drawable.duck, R.drawable.o11,
            R.drawable.o12,


    };





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_gifactivity);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        mFragmentList = new ArrayList<>();
        gifFragment1=GIFFragment1.newInstance("style1",JSON.toJSONString(emos));
        gifFragment2=GIFFragment2.newInstance("style2",JSON.toJSONString(cars));
        gifFragment3=GIFFragment3.newInstance("style2",JSON.toJSONString(cyis));
        // The custom-video page gets an empty list because its content comes from a picked video.
        gifFragment4=GIFFragment1.newInstance("style4",JSON.toJSONString(new int[]{}));


        // The list order sets the page indices 0..3. currentIndex, the tab highlights and sendGIF
        // all rely on these indices.
        mFragmentList.add(gifFragment1);
        mFragmentList.add(gifFragment2);
        mFragmentList.add(gifFragment3);
        mFragmentList.add(gifFragment4);

        styleText1=(TextView) findViewById(R.id.styleText1);
        styleText2=(TextView) findViewById(R.id.styleText2);
        styleText3=(TextView) findViewById(R.id.styleText3);
        styleText4=(TextView) findViewById(R.id.styleText4);
        styleText5=(TextView) findViewById(R.id.styleText5);

        mViewPager=(ViewPager)findViewById(R.id.vp_gif);
        pageAdapter=new PageAdapter(getSupportFragmentManager(),mFragmentList);
        mViewPager.setAdapter(pageAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i1) {
                Log.d(TAG, "onPageScrolled: "+position);
            }

            @Override
            public void onPageSelected(int i) {
                Log.d(TAG, "onPageSelected: "+i);
                // Keeps currentIndex in step with swipes, since sendGIF decides what to send from
                // it.
                currentIndex=i;
                onBottonState(currentIndex);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                Log.d(TAG, "onPageScrollStateChanged: "+i);

            }
        });
        styleTitle1=(LinearLayout) findViewById(R.id.style1);
        styleTitle2=(LinearLayout) findViewById(R.id.style2);
        styleTitle3=(LinearLayout) findViewById(R.id.style3);
        styleTitle4=(LinearLayout) findViewById(R.id.style4);
        styleTitle5=(LinearLayout) findViewById(R.id.style5);
        styleTitle1.setOnClickListener(this::onClick);
        styleTitle2.setOnClickListener(this::onClick);
        styleTitle3.setOnClickListener(this::onClick);
        styleTitle4.setOnClickListener(this::onClick);
        styleTitle5.setOnClickListener(this::onClick);



        onBottonState(currentIndex);
        // Result launchers must be registered before the activity reaches STARTED, which is why
        // this happens in onCreate.
        getContentVideo = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                            Uri videoUri = result.getData().getData();
                            if (videoUri != null) {
                                prepareCustomVideo(videoUri);
                            }
                        }
                    }
                });
        getCropResult = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // customVideoUri is set by prepareCustomVideo before the crop screen is
                        // launched. Without it there is nothing to crop, so the result is ignored.
                        if (result.getResultCode() == RESULT_OK && result.getData() != null && customVideoUri != null) {
                            // Missing extras default to offset 0,0 and size 1, which is the
                            // largest square at the top-left.
                            CropConfig config = new CropConfig();
                            config.xRatio = result.getData().getFloatExtra("extra_crop_x_ratio", 0f);
                            config.yRatio = result.getData().getFloatExtra("extra_crop_y_ratio", 0f);
                            config.sizeRatio = result.getData().getFloatExtra("extra_crop_size_ratio", 1f);
                            customVideoCropConfig = config;

                            if (gifFragment4 != null) {
                                // The preview samples at most 200 ms, so at most 2 frames are
                                // extracted and only the first is shown. sendGIF extracts the full
                                // sequence again later.
                                Bitmap[] frames = buildCustomVideoFrames(customVideoUri, Math.min(customVideoDurationMs, 200L), config);
                                if (frames.length > 0) {
                                    gifFragment4.updateCustomPreview(frames[0]);
                                } else {
                                    gifFragment4.updateCustomPreview(null);
                                }
                            }
                            // Switches to the custom page so that sendGIF takes the custom-video
                            // branch.
                            currentIndex = 3;
                            mViewPager.setCurrentItem(3);
                            onBottonState(currentIndex);
                            showToast(getString(R.string.custom_selected_hint));
                        }
                    }
                });
    }

    private void resetBottomState(){
        styleText1.setTextColor(getResources().getColor(R.color.notSelectedTextColor));
        styleText2.setTextColor(getResources().getColor(R.color.notSelectedTextColor));
        styleText3.setTextColor(getResources().getColor(R.color.notSelectedTextColor));
        styleText4.setTextColor(getResources().getColor(R.color.notSelectedTextColor));
        styleText5.setTextColor(getResources().getColor(R.color.notSelectedTextColor));
    }

    public Bitmap getGifFrameAsBitmap(Context context, int resId, int frameIndex) {
        // 获取 GifDrawable
        Drawable drawable = context.getResources().getDrawable(resId);
        // The resource must decode to a GifDrawable, otherwise this cast throws
        // ClassCastException.
        GifDrawable gifDrawable = (GifDrawable) drawable;

        // 确保 GIF 被启动
        if (!gifDrawable.isRunning()) {
            gifDrawable.start();
        }

        int frameCount = gifDrawable.getNumberOfFrames();
        // Valid frame indices are 0 to frameCount - 1.
        if (frameIndex < 0 || frameIndex >= frameCount) {
            throw new IndexOutOfBoundsException("Frame index out of bounds");
        }
       // 等待直到获取到目标帧
        while (gifDrawable.getCurrentFrameIndex() != frameIndex) {
            // 轮询等待目标帧
        }

        return gifDrawable.getCurrentFrame();
    }

    /**
     * Clears every tab and then highlights the one for the given index. Indices outside 0..4 leave
     * every tab unselected.
     */
    private void onBottonState(int onPageSelected){

        resetBottomState();
        switch (onPageSelected){
            case 0:
                styleText1.setTextColor(getResources().getColor(R.color.selectedTextColor));
                break;
            case 1:
                styleText2.setTextColor(getResources().getColor(R.color.selectedTextColor));
                break;
            case 2 :
                styleText3.setTextColor(getResources().getColor(R.color.selectedTextColor));
                break;
            case 3 :
                styleText4.setTextColor(getResources().getColor(R.color.selectedTextColor));
                break;
            case 4:
                styleText5.setTextColor(getResources().getColor(R.color.selectedTextColor));
                break;
            default:
                break;

        }


    }

    public void back(View view){
              finish();
    }

    /**
     * Packs each 32x32 frame as 32 * 32 * 3 = 3072 bytes, so a 10-frame GIF yields 30720 bytes.
     * Alpha is dropped. An empty array gives an empty result.
     */
    public byte[] convertDrawableBmpArrToByteArray(Bitmap[] drawable) {
        // 每个 Bitmap 是32x32，需要 1024 * 3 字节
        byte[] byteArray = new byte[32 * 32 * 3 * drawable.length];
        int l=0;
        for (int i = 0; i < drawable.length; i++) {
            Bitmap bitmap = drawable[i];
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Log.d(TAG, "convertDrawableBmpArrToByteArray: "+"bitmap: "+bitmap+" width:"+width+" height:"+height);
            // 确保位图是32x32大小
            if (width != 32 || height != 32) {
                // Any frame that is not exactly 32x32 aborts the whole conversion. Custom video
                // frames are scaled to 32x32 before they reach this method.
                throw new IllegalArgumentException("Bitmap is not 32x32 pixels");
            }

            // 遍历像素并填充 byteArray
            for (int x = 0; x < width; x++) {
                // Pixels are written column by column: x is the outer loop and y the inner one.
                // Pixel (x, y) of frame f starts at byte f * 3072 + (x * 32 + y) * 3.
                for (int y = 0; y < height; y++) {
                    int pixel = bitmap.getPixel(x, y);

                    // 提取 RGB 值
                    int r = Color.red(pixel);
                    int g = Color.green(pixel);
                    int b = Color.blue(pixel);
                    // byte array 是 RGB 顺序
                    byteArray[l++] = (byte) r;
                    byteArray[l++] = (byte) g;
                    byteArray[l++] = (byte) b;
                }
            }
        }
        return byteArray;
    }
    public void sendGIF(View view) {
        if (!ECBLE.BLEConnected()) {
            showToast("未连接屏幕，请先连接");
            return;
        }
        // 自定义视频动图分支
        if (currentIndex == 3 && customVideoUri != null && customVideoCropConfig != null) {
            try {
                // This branch needs both a chosen video and a crop result. It extracts frames over
                // the full stored duration, up to 30 frames.
                Bitmap[] drawables = buildCustomVideoFrames(customVideoUri, customVideoDurationMs, customVideoCropConfig);
                if (drawables.length == 0) {
                    showToast("视频抽帧失败");
                    return;
                }
                byte[] data = convertDrawableBmpArrToByteArray(drawables);
                startSendGifTasks(this, data);
            } catch (Exception e) {
                Log.e(TAG, "send custom gif failed", e);
                showToast("发送自定义动图失败");
            }
            return;
        }
        // Page 3 has no built-in GIFs, so without a cropped video there is nothing to send.
        if (currentIndex == 3) {
            showToast(getString(R.string.custom_select_video_hint));
            return;
        }
        GifDrawable drawable;
        int selectID=gifFragment1.getSelectPictureIndex();

        // For page 0, and for any index the switch does not match, the built-in GIF is taken from
        // emos using the selection in gifFragment1.
        int[] src=emos;
        switch (currentIndex){
            case 0:
                selectID=gifFragment1.getSelectPictureIndex();
               break;
            case 1:
                src=cars;
                selectID=gifFragment2.getSelectPictureIndex();
                break;
            case 2:
                src=cyis;
                selectID=gifFragment3.getSelectPictureIndex();
                break;
            case 3:
                selectID=gifFragment4.getSelectPictureIndex();
                break;
            default:
                break;

        }

        try {
            // selectID indexes src directly. It must be a valid position in the array that the
            // same fragment was built from.
            drawable = new GifDrawable(getResources(), src[selectID]);
            // 获取一共有多少帧
            int frameCount = drawable.getNumberOfFrames();
            // 把每一帧转换成Bitmap
            Bitmap[] drawables = new Bitmap[frameCount];
            for (int i = 0; i < frameCount; i++) {
                // 定位到当前帧，此方法会花费一定时间，需要跳过转图过程
                drawable.seekToFrame(i);
                // 稍作延时，防止过度占用CPU资源
                try {
                    // Runs once per frame on the calling thread, so a GIF with n frames waits at
                    // least n * 10 ms.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                drawables[i] = drawable.getCurrentFrame();


            }

            byte[] data=convertDrawableBmpArrToByteArray(drawables);
            byte[] colorTemp=new byte[512];
            // Logs the payload in 512-byte chunks. A trailing part shorter than 512 bytes is not
            // logged.
            for (int i = 0; i <data.length/512; i++) {
                System.arraycopy(data,i*512,colorTemp,0,512);
                Log.d(TAG, "sendGIFtemp: "+i+":"+Arrays.toString(colorTemp));
            }
            startSendGifTasks(this,data);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

    }

    @Override
    public void onClick(View v) {
      int id = v.getId();
      if (id == R.id.style1) {
              mViewPager.setCurrentItem(0);
              currentIndex=0;
              onBottonState(currentIndex);
      } else if (id == R.id.style2) {
              mViewPager.setCurrentItem(1);
              currentIndex=1;
              onBottonState(currentIndex);
      } else if (id == R.id.style3) {
              currentIndex=2;
              onBottonState(currentIndex);
              mViewPager.setCurrentItem(2);
      } else if (id == R.id.style4) {
              currentIndex=3;
              onBottonState(currentIndex);
              mViewPager.setCurrentItem(3);
      } else if (id == R.id.style5) {
              onBottonState(4);
              currentIndex=4;
              mViewPager.setCurrentItem(4);
      }

    }

    private void selectSpeed(){
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View v= LayoutInflater.from(this).inflate(R.layout.bottom_seek_bar,null);
        bottomSheetDialog.setContentView(v);

        SeekBar mySeekBar = v.findViewById(R.id.mySeekBar);
        TextView textView=v.findViewById(R.id.showSpeed);
        // With no MCU message, the slider starts at 1, which corresponds to level 100.
        if(getMcuMsg()==null){
            mySeekBar.setProgress(1);
            textView.setText(getString(R.string.speed_show)+1);
        }else{
            // The slider is the inverse of the stored delay level: level = 101 - progress.
            // Progress 1 gives level 100, and progress 40 gives 61.
            mySeekBar.setProgress(101-getMcuMsg().getGif_delay_level());
            textView.setText(getString(R.string.speed_show)+(101-getMcuMsg().getGif_delay_level()));
        }
        mySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress is held at 1 or more so the level never exceeds 100 and always fits
                    // in the byte sent below.
                    if(progress<1){
                        seekBar.setProgress(1);
                    }
                int p=seekBar.getProgress();
                String speedMsg=getString(R.string.speed_show)+p;
                textView.setText(speedMsg);
                if(getMcuMsg()!=null){
                    getMcuMsg().setGif_delay_level(101-p);
                }
                // Sent on every progress change, including while dragging, not only when the drag
                // ends.
                changeGIFSpeedSendMCU((byte) (101-p));


            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Called when the user starts dragging the slider
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Called when the user stops dragging the slider

            }
        });

        bottomSheetDialog.show();

    }


    public void changeGIFSpeed(View view){
       selectSpeed();
    }

    private void prepareCustomVideo(Uri videoUri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, videoUri);
            String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing or non-positive duration aborts before the URI is stored, so an earlier
            // selection stays in effect.
            long durationMs = durationText == null ? 0 : Long.parseLong(durationText);
            if (durationMs <= 0) {
                showToast("无法读取视频时长");
                return;
            }
            // Longer videos are not rejected. Only the first 3000 ms are used.
            if (durationMs > 3000) {
                showToast("仅支持3秒内视频，已自动截取前3秒");
                durationMs = 3000;
            }

            // These are stored before the crop screen opens because the crop callback and sendGIF
            // read them.
            customVideoUri = videoUri;
            customVideoDurationMs = durationMs;

            Intent intent = new Intent(this, MediaCropActivity.class);
            intent.putExtra("extra_media_uri", videoUri.toString());
            intent.putExtra("extra_media_type", "video");
            getCropResult.launch(intent);
        } catch (Exception e) {
            Log.e(TAG, "prepareCustomVideo failed", e);
            showToast("读取视频失败");
        } finally {
            // The retriever is released on both success and failure. Errors from release itself
            // are ignored.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private Bitmap[] buildCustomVideoFrames(Uri videoUri, long durationMs, CropConfig cropConfig) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, videoUri);
            // The duration is clamped to 1..3000 ms. A duration of 0 therefore still samples the
            // frame at time 0.
            long safeDuration = Math.min(Math.max(1, durationMs), 3000);
            long frameIntervalUs = 100_000; // 期望10fps
            long endUs = safeDuration * 1000;
            List<Bitmap> frameList = new ArrayList<>();
            // Samples every 100 ms, so 3000 ms gives at most 30 frames and 200 ms gives at most 2
            // (at 0 and 100000 us).
            for (long timeUs = 0; timeUs < endUs; timeUs += frameIntervalUs) {
                // OPTION_CLOSEST_SYNC returns the nearest key frame, so nearby timestamps can
                // produce identical frames. Timestamps with no frame are skipped, not padded.
                Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame != null) {
                    frameList.add(cropAndScaleFrame(frame, cropConfig));
                }
            }
            // If no timestamp produced a frame, one more try is made at time 0. If that also
            // fails, an empty array is returned and callers must handle it.
            if (frameList.isEmpty()) {
                Bitmap fallback = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (fallback != null) {
                    frameList.add(cropAndScaleFrame(fallback, cropConfig));
                }
            }
            return frameList.toArray(new Bitmap[0]);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private Bitmap cropAndScaleFrame(Bitmap frame, CropConfig cropConfig) {
        int sourceWidth = frame.getWidth();
        int sourceHeight = frame.getHeight();
        int baseSquare = Math.min(sourceWidth, sourceHeight);
        // The crop is a square based on the shorter side. sizeRatio scales it, is capped at that
        // side and is kept at least 1 pixel. Example: 1920x1080 with sizeRatio 0.5 gives
        // baseSquare 1080 and square 540.
        int square = Math.max(1, Math.min(baseSquare, (int) (baseSquare * cropConfig.sizeRatio)));
        // The offsets are fractions of the source size, clamped so the square stays inside the
        // frame. For the 540 square above, xRatio 0.25 gives left = min(1380, 480) = 480, and
        // yRatio 0.6 gives top = min(540, 648) = 540.
        int left = Math.max(0, Math.min(sourceWidth - square, (int) (sourceWidth * cropConfig.xRatio)));
        int top = Math.max(0, Math.min(sourceHeight - square, (int) (sourceHeight * cropConfig.yRatio)));

        Bitmap cropped = Bitmap.createBitmap(frame, left, top, square, square);
        // 32x32 is the only size convertDrawableBmpArrToByteArray accepts.
        return Bitmap.createScaledBitmap(cropped, 32, 32, true);
    }

    /**
     * 申请读取视频权限
     */
    private void applyPermission() {
        // From API 33, READ_MEDIA_VIDEO is the permission for reading other apps' videos. Older
        // versions use READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {//33
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.READ_MEDIA_VIDEO},
                        PERMISSION_REQUEST_CODE);
        } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only one permission is requested, so only the first result is checked. An empty
            // result array is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The picker opens only after permission is granted. Its result is handled by
                // getContentVideo, which leads to prepareCustomVideo.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getContentVideo.launch(intent);
            } else {
                Toast.makeText(this, "无打开相册权限，请在设置里打开", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void selectCustomVideo(View view) {
        applyPermission();
    }

    /**
     * xRatio and yRatio give the left and top of the crop as fractions of the source width and
     * height. sizeRatio scales the shorter side.
     */
    private static class CropConfig {
        float xRatio;
        float yRatio;
        float sizeRatio;
    }
}
