/*
 * Lets the user pick an animation from three built-in GIF resource sets or from a short custom
 * video, and sends the chosen frames once the BLE link is up. A ViewPager holds four fragments,
 * and currentIndex records which one is showing. The page listener and the tab clicks both update
 * currentIndex, and onBottonState then colours the matching tab text. The custom flow runs in this
 * order: selectCustomVideo, the permission request, the video picker, prepareCustomVideo (which
 * reads and caps the duration), MediaCropActivity, and finally the crop callback, which stores the
 * crop and switches to page 3. sendGIF then decodes frames from either the GIF resource or the
 * video and passes their bytes to startSendGifTasks.
 */
package com.talrevan.RhythmicBox;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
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
import com.talrevan.RhythmicBox.Adapter.PageAdapter;
import com.talrevan.RhythmicBox.DataBean.MCUMsg;
import com.talrevan.RhythmicBox.Fragment.GIFFragment1;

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
    /**
     * Page index, 0 to 3 from the pager, or 4 when the style5 tab is clicked; sendGIF uses it to
     * choose the frame source.
     */
    private int currentIndex = 0;
    private PageAdapter pageAdapter ;
    private GIFFragment1 gifFragment1;
    private GIFFragment1 gifFragment2;
    private GIFFragment1 gifFragment3;
    private GIFFragment1 gifFragment4;
    /**
     * Both launchers are registered in onCreate, because registerForActivityResult must be called
     * before the activity reaches STARTED.
     */
    private ActivityResultLauncher<Intent> getContentVideo;
    private ActivityResultLauncher<Intent> getCropResult;
    /**
     * The three custom-video fields are filled in stages: the uri and duration in
     * prepareCustomVideo, and the crop only in the crop callback. sendGIF's custom branch needs
     * the uri and the crop to be non-null.
     */
    private CropConfig customVideoCropConfig;
    private Uri customVideoUri;
    private long customVideoDurationMs = 0;

    /**
     * sendGIF uses the selected fragment's picture index as a position in this array, so the order
     * of entries decides which resource is sent.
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
        // Because EdgeToEdge draws behind the system bars, the root view is padded by their
        // insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        mFragmentList = new ArrayList<>();
        // Each resource array goes to its fragment as a JSON string; the custom page gets an empty
        // array because its content comes from a video.
        gifFragment1=GIFFragment1.newInstance("style1",JSON.toJSONString(emos));
        gifFragment2=GIFFragment1.newInstance("style2",JSON.toJSONString(cars));
        gifFragment3=GIFFragment1.newInstance("style2",JSON.toJSONString(cyis));
        gifFragment4=GIFFragment1.newInstance("style4",JSON.toJSONString(new int[]{}));


        // The order of this list fixes the page indices 0 to 3 that onBottonState and sendGIF rely
        // on.
        mFragmentList.add(gifFragment1);
        mFragmentList.add(gifFragment2);
        mFragmentList.add(gifFragment3);
        mFragmentList.add(gifFragment4);

        styleText1=findViewById(R.id.styleText1);
        styleText2=findViewById(R.id.styleText2);
        styleText3=findViewById(R.id.styleText3);
        styleText4=findViewById(R.id.styleText4);
        styleText5=findViewById(R.id.styleText5);

        mViewPager=findViewById(R.id.vp_gif);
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
                // Keeps currentIndex in step with swipes, not just with tab clicks.
                currentIndex=i;
                onBottonState(currentIndex);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                Log.d(TAG, "onPageScrollStateChanged: "+i);

            }
        });
        styleTitle1=findViewById(R.id.style1);
        styleTitle2=findViewById(R.id.style2);
        styleTitle3=findViewById(R.id.style3);
        styleTitle4=findViewById(R.id.style4);
        styleTitle5=findViewById(R.id.style5);
        styleTitle1.setOnClickListener(this::onClick);
        styleTitle2.setOnClickListener(this::onClick);
        styleTitle3.setOnClickListener(this::onClick);
        styleTitle4.setOnClickListener(this::onClick);
        styleTitle5.setOnClickListener(this::onClick);



        // Highlights tab 0 for the starting page.
        onBottonState(currentIndex);
        getContentVideo = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Only a successful pick that carries a data Intent and a non-null Uri
                        // starts the crop step.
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
                        // The callback needs a prepared video uri; a crop result without one is
                        // ignored.
                        if (result.getResultCode() == RESULT_OK && result.getData() != null && customVideoUri != null) {
                            customVideoCropConfig = CropConfig.from(result.getData());

                            if (gifFragment4 != null) {
                                // The preview uses at most the first 200 ms. With 100 ms steps, a
                                // 2500 ms video gives min(2500, 200) = 200 ms, so endUs is 200000
                                // and only times 0 and 100000 are sampled. Only frames[0] is
                                // shown.
                                Bitmap[] frames = buildCustomVideoFrames(customVideoUri, Math.min(customVideoDurationMs, 200L), customVideoCropConfig);
                                if (frames.length > 0) {
                                    gifFragment4.updateCustomPreview(frames[0]);
                                } else {
                                    gifFragment4.updateCustomPreview(null);
                                }
                            }
                            // Switching to page 3 makes the next sendGIF call take the
                            // custom-video branch.
                            currentIndex = 3;
                            mViewPager.setCurrentItem(3);
                            onBottonState(currentIndex);
                            showToast(getString(R.string.custom_selected_hint));
                        }
                    }
                });
    }

    /**
     * Sets all five tab labels to the unselected colour before one of them is highlighted.
     */
    private void resetBottomState(){
        styleText1.setTextColor(getResources().getColor(R.color.notSelectedTextColor));
        styleText2.setTextColor(getResources().getColor(R.color.notSelectedTextColor));
        styleText3.setTextColor(getResources().getColor(R.color.notSelectedTextColor));
        styleText4.setTextColor(getResources().getColor(R.color.notSelectedTextColor));
        styleText5.setTextColor(getResources().getColor(R.color.notSelectedTextColor));
    }

    /**
     * Starts the animation if it is stopped and checks the index against the frame count. It then
     * polls on the calling thread until the running animation reaches frameIndex, and returns that
     * frame.
     */
    public Bitmap getGifFrameAsBitmap(Context context, int resId, int frameIndex) {
        // 获取 GifDrawable
        Drawable drawable = context.getResources().getDrawable(resId);
        GifDrawable gifDrawable = (GifDrawable) drawable;

        // 确保 GIF 被启动
        if (!gifDrawable.isRunning()) {
            gifDrawable.start();
        }

        int frameCount = gifDrawable.getNumberOfFrames();
        // The valid range is 0 to frameCount - 1.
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
     * Positions outside 0 to 4 leave every label unselected, because the reset always runs first.
     */
    private void onBottonState(int position){

        resetBottomState();
        switch (position){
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

    public void sendGIF(View view) {
        // Nothing is decoded while the screen is not connected.
        if (!ECBLE.BLEConnected()) {
            showToast("未连接屏幕，请先连接");
            return;
        }
        // 自定义视频动图分支
        if (currentIndex == 3 && customVideoUri != null && customVideoCropConfig != null) {
            try {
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
        // Page 3 without both a video and a completed crop only shows the hint.
        if (currentIndex == 3) {
            showToast(getString(R.string.custom_select_video_hint));
            return;
        }
        GifDrawable drawable;
        // By default the source is emos with fragment 1's selection; the switch overrides this
        // only for pages 1 and 2, so index 4 also sends from emos.
        int selectID=gifFragment1.getSelectPictureIndex();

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
            // An out-of-range selectID throws here and is handled by the catch below.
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
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                drawables[i] = drawable.getCurrentFrame();


            }
            // The drawable is released only after every frame has been read.
            drawable.recycle();

            byte[] data=convertDrawableBmpArrToByteArray(drawables);
            // Logs the data in full 512-byte chunks; a tail shorter than 512 bytes is not logged.
            // For example, a length of 1300 logs chunks 0 and 1, and the last 276 bytes are
            // skipped.
            byte[] colorTemp=new byte[512];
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

    public void changeGIFSpeed(View view){
       // Passes the getter and setter for MCUMsg's gif_delay_level, together with the sender
       // method, to selectSpeed.
       selectSpeed(MCUMsg::getGif_delay_level, MCUMsg::setGif_delay_level, this::changeGIFSpeedSendMCU);
    }

    /**
     * Reads the duration from the video's metadata and checks it. The uri and duration are stored
     * before launching the crop activity, so the crop callback can use them.
     */
    private void prepareCustomVideo(Uri videoUri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, videoUri);
            String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Missing metadata becomes 0 and is rejected below; non-numeric text throws and
            // reaches the catch.
            long durationMs = durationText == null ? 0 : Long.parseLong(durationText);
            if (durationMs <= 0) {
                showToast("无法读取视频时长");
                return;
            }
            // Longer videos are not rejected; only the first 3000 ms are used.
            if (durationMs > 3000) {
                showToast("仅支持3秒内视频，已自动截取前3秒");
                durationMs = 3000;
            }

            customVideoUri = videoUri;
            customVideoDurationMs = durationMs;

            Intent intent = new Intent(this, MediaCropActivity.class);
            intent.putExtra(MediaCropActivity.EXTRA_MEDIA_URI, videoUri.toString());
            intent.putExtra(MediaCropActivity.EXTRA_MEDIA_TYPE, MediaCropActivity.MEDIA_TYPE_VIDEO);
            getCropResult.launch(intent);
        } catch (Exception e) {
            Log.e(TAG, "prepareCustomVideo failed", e);
            showToast("读取视频失败");
        } finally {
            // The retriever is released on every path, and errors from release are ignored.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Samples one frame every 100 ms across a duration clamped to 1 to 3000 ms. For 3000 ms, endUs
     * is 3000000, giving 30 timestamps from 0 to 2900000 µs; for 1 ms, only time 0 is sampled.
     * OPTION_CLOSEST_SYNC returns the nearest sync frame, so neighbouring samples can repeat an
     * image. Null frames are skipped.
     */
    private Bitmap[] buildCustomVideoFrames(Uri videoUri, long durationMs, CropConfig cropConfig) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, videoUri);
            long safeDuration = Math.min(Math.max(1, durationMs), 3000);
            long frameIntervalUs = 100_000; // 期望10fps
            long endUs = safeDuration * 1000;
            List<Bitmap> frameList = new ArrayList<>();
            for (long timeUs = 0; timeUs < endUs; timeUs += frameIntervalUs) {
                Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame != null) {
                    frameList.add(cropAndScaleFrame(frame, cropConfig));
                }
            }
            // If no sample gave a frame, one more try is made at time 0. The result can still be
            // empty, and both callers check for that.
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

    /**
     * 申请读取视频权限
     */
    private void applyPermission() {
        // From API 33, video access uses READ_MEDIA_VIDEO instead of READ_EXTERNAL_STORAGE.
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
            // Only the first result is checked, because exactly one permission is requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Opens the system picker on external MediaStore videos, and its result goes to
                // getContentVideo.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getContentVideo.launch(intent);
            } else {
                Toast.makeText(this, "无打开相册权限，请在设置里打开", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The picker opens only from onRequestPermissionsResult. When the permission is already held,
     * requestPermissions still delivers a granted result, so the picker opens as well.
     */
    public void selectCustomVideo(View view) {
        applyPermission();
    }
}
