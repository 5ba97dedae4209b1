/*
 * Gives every subclass activity the client side of a byte-frame protocol sent through
 * ECBLE.easySendData, plus helpers that turn bitmaps into payload bytes. Each frame has a head
 * byte, a command byte, three parameter or length bytes, any payload, an additive checksum and an
 * end byte, with the byte values read from integer resources. An upload runs on a background
 * thread in a fixed order: clearProgrameBefore, addDataStart, 384-byte blocks from sendBlockData,
 * then a kind-specific complete frame. Each step waits until the callback set by recBLEHandle sees
 * reply type 6A and sets response_mcu. isRunning, taskIndex and the parsed MCUMsg are static, so
 * every instance shares them, and starting a new upload stops the one in progress.
 */
package com.talrevan.RhythmicBox;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.talrevan.RhythmicBox.DataBean.MCUMsg;

import java.text.DecimalFormat;
import java.util.function.Consumer;
import java.util.function.ObjIntConsumer;
import java.util.function.ToIntFunction;

/**
 * Subclasses call these helpers directly; because the upload flags are static, an upload started
 * from one screen can be stopped by a start from another.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";
    private static final int PICK_VIDEO_REQUEST = 1;
    /**
     * Cleared before each frame is sent and set by the reply callback, so the upload thread knows
     * when to send the next frame. It is volatile because it is written from the callback and
     * polled from the upload thread.
     */
    private volatile boolean response_mcu=true;
    /**
     * Index of the next block to send. Each start resets it to 0, and sendBlockData also uses it
     * as the block number byte.
     */
    private static int taskIndex =-1;

    /**
     * Payload that sendBlockData slices into blocks; each start replaces it.
     */
    private byte[] sendArry;
    /**
     * Cancel flag polled by the upload thread every 10 ms. A new start sets it false, waits 50 ms
     * so the old thread can return, then sets it true again.
     */
    private static volatile boolean isRunning=false;
    private ProgressDialog connectDialog = null;
    /**
     * Last status parsed from a reply. It stays null until a reply other than 6A, 6B or 6C
     * arrives, and selectSpeed falls back to defaults while it is null.
     */
    private static MCUMsg mcuMsg;

    public MCUMsg getMcuMsg() {
        return mcuMsg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The chosen video comes back through onActivityResult under PICK_VIDEO_REQUEST.
     */
    public void openGallery() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickIntent, PICK_VIDEO_REQUEST);
    }

    private void convertVideoToGif(Uri videoUri, String outputFilePath) {
        // The scale=32:32 filter shrinks every frame to 32 by 32, the size that
        // convertDrawableBmpArrToByteArray requires.
        String[] command = {"-i", getRealPathFromUri(videoUri), "-vf", "scale=32:32", outputFilePath};
        FFmpeg.execute(command);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes, cancelled picks and a null result are ignored; for a pick, the URI
        // is only logged.
        if (requestCode == PICK_VIDEO_REQUEST && resultCode == RESULT_OK && data != null) {
            // 获取选取的视频URI
            Uri videoUri = data.getData();
            Log.d(TAG, "onActivityResult: " + videoUri);
        }
    }

    /**
     * Creates a single non-cancelable dialog on the first call and reuses it after that. Later
     * calls only change its message, so the percentage updates in place. The context is used only
     * on that first call.
     */
    void showConnectDialog(Context context, String text) {
        // The upload threads call this too, so the dialog is only touched on the UI thread.
        runOnUiThread(() -> {
        if (connectDialog == null) {
            connectDialog = new ProgressDialog(context);
            connectDialog.setCancelable(false);

        }
        connectDialog.setMessage(text);
        connectDialog.show();
        });
    }
    /**
     * The dialog is dismissed but kept, so the next showConnectDialog shows the same instance
     * again.
     */
    void hideConnectDialog() {
        runOnUiThread(() -> {
        if (connectDialog != null) {
            connectDialog.dismiss();
        }
        });
    }

    protected void showToast(String text) {
        runOnUiThread(() -> Toast.makeText(BaseActivity.this, text, Toast.LENGTH_SHORT).show());
    }
    /**
     * Registers the reply callback again on each upload start. Type 6A releases the waiting upload
     * step. Types 6B and 6C are only logged. Any other type is read as JSON into a new MCUMsg that
     * replaces mcuMsg; Gson throws if hex is not valid JSON for that class.
     */
    public void recBLEHandle() {
        ECBLE.onBLECharacteristicValueChange((hex, readType) -> {
            switch (readType) {
                case "6A":
                    response_mcu = true;
                    break;
                case "6B":

                    break;
                case "6C":
                    break;
                default:
                    Log.d(TAG, "mcuMsghex:  "+hex);
                    mcuMsg =new Gson().fromJson(hex,MCUMsg.class);
                    Log.d(TAG, "mcuMsg:  "+ JSON.toJSONString(mcuMsg));

                    break;
            }
            Log.d(TAG, "onBLECharacteristicValueChange: " + hex + " " + readType);
        });
    }
    /**
     * Uploads sendArry as a font and finishes with addFontComplete(mode). Its steps and waits
     * match startSendGifTasks and startSendPictureTasks; only the final frame differs.
     */
    public void startSendFontTasks(Context context, byte[] sendArry,byte mode) {
        showConnectDialog(context, "发送中...(0%)");
        recBLEHandle();
        this.sendArry = sendArry;
        int length = 384;

        // Ceiling of length/384. For 1000 bytes, 999/384 is 2, so 3 blocks of 384, 384 and 232. An
        // empty array gives -1/384 = 0, so 1 block with nothing copied into it.
        int taskTotalCount = ((sendArry.length - 1) / length) + 1;
        // The old thread is not joined. The 50 ms sleep on the caller gives its 10 ms polls time
        // to see false and return before the flag goes true again.
        if (isRunning) {
            isRunning = false;
            //停止其他操作
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        isRunning = true;
        taskIndex = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "taskIndex" + taskIndex);
                // Cleared before the frame is sent, so a true left over from an earlier reply
                // cannot be taken as this frame's acknowledgement.
                response_mcu = false;
                clearProgrameBefore();
                // Has no timeout: it waits until a 6A reply arrives or isRunning goes false.
                while (!response_mcu) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!isRunning) {
                        return;
                    }
                }
                response_mcu = false;
                addDataStart();
                while (!response_mcu) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!isRunning) {
                        return;
                    }
                }
                while (isRunning && taskIndex < taskTotalCount) {
                    // Progress is shown before each block goes out. With 3 blocks it reads 0.0%,
                    // 33.3% and 66.7%; DecimalFormat with a percent pattern multiplies by 100.
                    // 100% is never shown, because the dialog is hidden after the complete frame.
                    double v = taskIndex / (double) taskTotalCount;

                    DecimalFormat decimalFormat = new DecimalFormat("0.0%");
                    String q = decimalFormat.format(v);

                    showConnectDialog(context, "发送中...(" + q + ")");
                    response_mcu = false;
                    sendBlockData(taskIndex);
                    // Incremented before the acknowledgement arrives, so the loop condition
                    // already sees the next block. After the last block it equals taskTotalCount
                    // and the loop ends.
                    taskIndex++;
                    while (!response_mcu) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!isRunning) {
                            return;
                        }
                    }
                }
                response_mcu = false;
                // The dialog is hidden once the complete frame is sent, without waiting for its
                // reply.
                addFontComplete(mode);
                hideConnectDialog();
                while (!response_mcu) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!isRunning) {
                        // break here has the same effect as return, since this is the last step of
                        // run.
                        break;
                    }
                }
            }
        }).start();
    }


    /**
     * Runs the same upload as startSendFontTasks but ends with addGIFComplete.
     */
    public void startSendGifTasks(Context context, byte[] sendArry) {
        showConnectDialog(context, "发送中...(0%)");
        recBLEHandle();
        this.sendArry = sendArry;
        int length = 384;

        int taskTotalCount = ((sendArry.length - 1) / length) + 1;
        if (isRunning) {
            isRunning = false;
            Log.e(TAG, "startSendFontTasks: stop before");
            //停止其他操作
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        isRunning = true;
        taskIndex = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "taskIndex" + taskIndex);
                response_mcu = false;
                clearProgrameBefore();
                while (!response_mcu) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!isRunning) {
                        return;
                    }
                }
                response_mcu = false;
                addDataStart();
                while (!response_mcu) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!isRunning) {
                        return;
                    }
                    if (!isRunning) {
                        return;
                    }
                }
                while (isRunning && taskIndex < taskTotalCount) {
                    double v = taskIndex / (double) taskTotalCount;

                    DecimalFormat decimalFormat = new DecimalFormat("0.0%");
                    String q = decimalFormat.format(v);

                    showConnectDialog(context, "发送中...(" + q + ")");
                    response_mcu = false;
                    sendBlockData(taskIndex);
                    taskIndex++;
                    while (!response_mcu) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!isRunning) {
                            return;
                        }
                    }
                }
                response_mcu = false;
                addGIFComplete();
                hideConnectDialog();
                while (!response_mcu) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!isRunning) {
                        break;
                    }
                }
            }
        }).start();
    }


    /**
     * Runs the same upload as startSendFontTasks but ends with addPictureComplete.
     */
    public void startSendPictureTasks(Context context, byte[] sendArry) {
        showConnectDialog(context, "发送中...(0%)");
        recBLEHandle();
        this.sendArry = sendArry;
        int length = 384;

        int taskTotalCount = ((sendArry.length - 1) / length) + 1;
        if (isRunning) {
            isRunning = false;
            //停止其他操作
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        isRunning = true;
        taskIndex = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "taskIndex" + taskIndex);
                response_mcu = false;
                clearProgrameBefore();
                while (!response_mcu) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!isRunning) {
                        return;
                    }
                }
                response_mcu = false;
                addDataStart();
                while (!response_mcu) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!isRunning) {
                        return;
                    }
                }
                while (isRunning && taskIndex < taskTotalCount) {
                    double v = taskIndex / (double) taskTotalCount;

                    DecimalFormat decimalFormat = new DecimalFormat("0.0%");
                    String q = decimalFormat.format(v);

                    showConnectDialog(context, "发送中...(" + q + ")");
                    response_mcu = false;
                    sendBlockData(taskIndex);
                    taskIndex++;
                    while (!response_mcu) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!isRunning) {
                            return;
                        }
                    }
                }
                response_mcu = false;
                addPictureComplete();
                hideConnectDialog();
                while (!response_mcu) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!isRunning) {
                        break;
                    }
                }
            }
        }).start();
    }


    // 累加和校验
    private byte verify(byte[] data, int head, int end) {
        // Adds data[head] up to data[end - 1] into a byte, so the sum wraps modulo 256. For
        // example, 0x10 + 0x20 + 0xF0 = 0x120 leaves 0x20.
        byte a = 0;
        for (int i = head; i < end; i++) {
            a += data[i];
        }
        return a;
    }

    /**
     * 清除程序数据
     */
    public void clearProgrameData() {
        // Seven-byte frame: head, command, three zero parameter bytes, checksum over indices 0 to
        // 4, end. Most short commands below use this same layout.
        byte[] bytes = new byte[7];
        bytes[0] = (byte) getResources().getInteger(R.integer.BLE_HEAD);
        bytes[1] = (byte)getResources().getInteger(R.integer.BLE_CMD_H_CLEAR_DATA);
        bytes[2] = 0;
        bytes[3] = 0;
        bytes[4] = 0;
        bytes[5] = verify(bytes, 0, 5);
        bytes[6] = (byte) getResources().getInteger(R.integer.BLE_END);
        ECBLE.easySendData(bytes);
    }

    /**
     * 停止灯带模式
     */
    public void stopDrawModel() {
        byte[] bytes = new byte[7];
        bytes[0] = (byte) getResources().getInteger(R.integer.BLE_HEAD);
        bytes[1] = (byte)getResources().getInteger(R.integer.BLE_CMD_H_DRAW_MODE_STOP);
        bytes[2] = 0;
        bytes[3] = 0;
        bytes[4] = 0;
        bytes[5] = verify(bytes, 0, 5);
        bytes[6] =(byte)getResources().getInteger(R.integer.BLE_END);
        ECBLE.easySendData(bytes);
    }

    /**
     * 发送当前时间
     */
    public void sendTime(byte[] date, byte style, byte colorMode, byte red, byte green, byte blue) {
        // The length byte 0x0B is 11: six date bytes plus the style, colour mode and colour bytes.
        // date must hold at least 6 entries, and the checksum covers bytes 0 to 15.
        byte[] bytes = new byte[18];
        bytes[0] = (byte) getResources().getInteger(R.integer.BLE_HEAD);
        bytes[1] = (byte)getResources().getInteger(R.integer.BLE_CMD_H_TIME);
        bytes[2] = 0;
        bytes[3] = 0;
        bytes[4] = 0x0B;


        bytes[5] = date[0];
        bytes[6] = date[1];
        bytes[7] = date[2];
        bytes[8] = date[3];
        bytes[9] = date[4];
        bytes[10] = date[5];


        bytes[11] = style;
        bytes[12] = colorMode;
        bytes[13] = red;
        bytes[14] = green;
        bytes[15] = blue;

        bytes[16] = verify(bytes, 0, 16);
        bytes[17] = (byte)getResources().getInteger(R.integer.BLE_END);
        ECBLE.easySendData(bytes);
    }

    /**
     * 调试频率
     */
    public void startFreq(byte colorMode, byte red, byte green, byte blue, byte width, byte style) {
        // Thirteen-byte frame. The length byte 6 counts the colour mode, red, green, blue, width
        // and style bytes at indices 5 to 10, and the checksum at index 11 covers indices 0 to 10.
        byte[] bytes = new byte[13];
        bytes[0] = (byte) getResources().getInteger(R.integer.BLE_HEAD);
        bytes[1] = (byte)getResources().getInteger(R.integer.BLE_CMD_H_DRAW_FREQ);
        bytes[2] = 0;
        bytes[3] = 0;
        bytes[4] = 6;

        bytes[5] = colorMode;
        bytes[6] = red;
        bytes[7] = green;
        bytes[8] = blue;
        bytes[9] = width;
        bytes[10] = style;

        bytes[11] = verify(bytes, 0, 11);
        bytes[12] = (byte)getResources().getInteger(R.integer.BLE_END);
        ECBLE.easySendData(bytes);

    }

    /**
     * 进入画图模式
     */
    public void drawModel() {

        byte[] bytes = new byte[7];
        bytes[0] =  (byte) getResources().getInteger(R.integer.BLE_HEAD);
        bytes[1] = (byte)getResources().getInteger(R.integer.BLE_CMD_H_DRAW_MODE_START);
        bytes[2] = 0;
        bytes[3] = 0;
        bytes[4] = 0;
        bytes[5] = verify(bytes, 0, 5);
        bytes[6] =(byte)getResources().getInteger(R.integer.BLE_END);
        ECBLE.easySendData(bytes);
    }

    /**
     * 画点
     */
    public void drawPixel(int x, int y, byte r0, byte g0, byte b0) {
        // The length byte 5 counts x, y and the three colour bytes. x and y are cast to byte, so
        // values above 255 wrap; 300 is sent as 44.
        byte[] bytes = new byte[12];
        bytes[0] = (byte) getResources().getInteger(R.integer.BLE_HEAD);
        bytes[1] = (byte)getResources().getInteger(R.integer.BLE_CMD_H_DRAW_PIXEL);
        bytes[2] = 0;
        bytes[3] = 0;
        bytes[4] = 5;
        bytes[5] = (byte) x;
        bytes[6] = (byte) y;
        bytes[7] = r0;
        bytes[8] = g0;
        bytes[9] = b0;
        bytes[10] = verify(bytes, 0, 10);
        bytes[11] = (byte)getResources().getInteger(R.integer.BLE_END);
        ECBLE.easySendData(bytes);

    }

    /**
     * 切换屏幕状态
     */
    public void changeScreenStatu() {
        byte[] bytes = new byte[7];
        bytes[0] =  (byte) getResources().getInteger(R.integer.BLE_HEAD);
        bytes[1] =(byte)getResources().getInteger(R.integer.BLE_CMD_H_CHANGE_SCREEN);
        bytes[2] = 0;
        bytes[3] = 0;
        bytes[4] = 0;
        bytes[5] = verify(bytes, 0, 5);
        bytes[6] = (byte)getResources().getInteger(R.integer.BLE_END);
        ECBLE.easySendData(bytes);
    }

    /**
     * 查询MCU信息
     */
    public void queryMCUMsg() {
        // Sends only the request. The reply reaches mcuMsg only through a callback registered by
        // recBLEHandle.
        byte[] bytes = new byte[7];
        bytes[0] = (byte) getResources().getInteger(R.integer.BLE_HEAD);
        bytes[1] = (byte)getResources().getInteger(R.integer.BLE_CMD_H_QUERY_INFO);
        bytes[2] = 0;
        bytes[3] = 0;
        bytes[4] = 0;
        bytes[5] = verify(bytes, 0, 5);
        bytes[6] = (byte)getResources().getInteger(R.integer.BLE_END);
        ECBLE.easySendData(bytes);
    }

    /**
     * 设置MCU图片速度
     */
    public void changePictureSpeedSendMCU(byte speed) {
        // The speed goes in parameter byte 2, not behind a length byte. selectSpeed passes 101
        // minus the slider value here through its send consumer.
        byte[] bytes = new byte[7];
        bytes[0] =  (byte)getResources().getInteger(R.integer.BLE_HEAD);
        bytes[1] =  (byte)getResources().getInteger(R.integer.BLE_CMD_H_PICTURE_SPEED);
        bytes[2] = speed;
        bytes[3] = 0x00;
        bytes[4] = 0x00;
        bytes[5] = verify(bytes, 0, 5);
        bytes[6] = (byte)getResources().getInteger(R.integer.BLE_END);
        ECBLE.easySendData(bytes);
    }

    /**
     * 发送gif速度
     */
    public void changeGIFSpeedSendMCU(byte speed) {
        byte[] bytes = new byte[7];
        bytes[0] =  (byte)getResources().getInteger(R.integer.BLE_HEAD);
        bytes[1] =  (byte)getResources().getInteger(R.integer.BLE_CMD_H_GIF_SPEED);
        bytes[2] = speed;
        bytes[3] = 0x00;
        bytes[4] = 0x00;
        bytes[5] = verify(bytes, 0, 5);
        bytes[6] = (byte) getResources().getInteger(R.integer.BLE_END);
        ECBLE.easySendData(bytes);
    }

    /**
     * 发送文字速度
     */
    public void changeFONTSpeedSendMCU(byte speed) {
        byte[] bytes = new byte[7];
        bytes[0] = (byte)getResources().getInteger(R.integer.BLE_HEAD);
        bytes[1] =  (byte)getResources().getInteger(R.integer.BLE_CMD_H_FONT_SPEED);
        bytes[2] = speed;
        bytes[3] = 0x00;
        bytes[4] = 0x00;
        bytes[5] = verify(bytes, 0, 5);
        bytes[6] = (byte)getResources().getInteger(R.integer.BLE_END);
        ECBLE.easySendData(bytes);
    }


    /**
     * 发送厂测
     */
    public void factoryMode() {
        byte[] bytes = new byte[7];
        bytes[0] = (byte)getResources().getInteger(R.integer.BLE_HEAD);
        bytes[1] = (byte) getResources().getInteger(R.integer.BLE_CMD_H_FACTORY);
        bytes[2] = 0x00;
        bytes[3] = 0x00;
        bytes[4] = 0x00;
        bytes[5] = verify(bytes, 0, 5);
        bytes[6] = (byte)getResources().getInteger(R.integer.BLE_END);
        ECBLE.easySendData(bytes);
    }

    /**
     * 切换显示方向
     */
    public void changeDir(byte dir) {
        // The direction value goes in parameter byte 2, in the same place as the speed commands.
        byte[] bytes = new byte[7];
        bytes[0] = (byte)getResources().getInteger(R.integer.BLE_HEAD);
        bytes[1] =  (byte)getResources().getInteger(R.integer.BLE_CMD_H_CHANGE_DIR);
        bytes[2] = dir;
        bytes[3] = 0x00;
        bytes[4] = 0x00;
        bytes[5] = verify(bytes, 0, 5);
        bytes[6] = (byte) getResources().getInteger(R.integer.BLE_END);
        ECBLE.easySendData(bytes);
    }


    /**
     * 准备发送之前的清除
     */
    public void clearProgrameBefore() {
        // First step of every upload; the upload thread waits for its 6A reply before sending
        // addDataStart.
        byte[] bytes = new byte[7];
        bytes[0] = (byte) getResources().getInteger(R.integer.BLE_HEAD);
        bytes[1] = (byte) getResources().getInteger(R.integer.BLE_CMD_H_CLEAR_PROGRAME_BEFORE);
        bytes[2] = 0x00;
        bytes[3] = 0x00;
        bytes[4] = 0x00;
        bytes[5] = verify(bytes, 0, 5);
        bytes[6] = (byte) getResources().getInteger(R.integer.BLE_END);
        ECBLE.easySendData(bytes);
    }

    /**
     * Last step of a picture upload: the complete command with the picture kind in byte 2.
     */
    private void addPictureComplete() {
        byte[] bytes = new byte[7];
        bytes[0] = (byte)getResources().getInteger(R.integer.BLE_HEAD);
        bytes[1] = (byte)getResources().getInteger(R.integer.BLE_CMD_H_DATA_COMPLETE);
        bytes[2] = (byte) getResources().getInteger(R.integer.BLE_CMD_L_KIND_PICTURE);
        bytes[3] = 0;
        bytes[4] = 0;
        bytes[5] = verify(bytes, 0, 5);
        bytes[6] = (byte)getResources().getInteger(R.integer.BLE_END);

        ECBLE.easySendData(bytes);
    }

    private void addGIFComplete() {
        byte[] bytes = new byte[7];
        bytes[0] = (byte) getResources().getInteger(R.integer.BLE_HEAD);
        bytes[1] = (byte) getResources().getInteger(R.integer.BLE_CMD_H_DATA_COMPLETE);
        bytes[2] = (byte) getResources().getInteger(R.integer.BLE_CMD_L_KIND_GIF);
        bytes[3] = 0;
        bytes[4] = 0;
        bytes[5] = verify(bytes, 0, 5);
        bytes[6] = (byte)getResources().getInteger(R.integer.BLE_END);

        ECBLE.easySendData(bytes);
    }

    private void addFontComplete(byte mode) {
        byte[] bytes = new byte[7];
        bytes[0] = (byte)getResources().getInteger(R.integer.BLE_HEAD);
        bytes[1] = (byte) getResources().getInteger(R.integer.BLE_CMD_H_DATA_COMPLETE);
        // The font kind byte is the fixed kind plus mode, so mode 1 sends the left kind. The sum
        // wraps within a byte.
        bytes[2] = (byte) (getResources().getInteger(R.integer.BLE_CMD_L_KIND_FONT_FIXED) + mode);
        bytes[3] = 0;
        bytes[4] = 0;
        bytes[5] = verify(bytes, 0, 5);
        bytes[6] = (byte)getResources().getInteger(R.integer.BLE_END);

        ECBLE.easySendData(bytes);
    }

    /**
     * Second step of every upload, sent after clearProgrameBefore is acknowledged and before block
     * 0.
     */
    private void addDataStart() {
        byte[] bytes = new byte[7];
        bytes[0] = (byte)getResources().getInteger(R.integer.BLE_HEAD);
        bytes[1] = (byte) getResources().getInteger(R.integer.BLE_CMD_H_START_DATA);
        bytes[2] = 0x00;
        bytes[3] = 0x00;
        bytes[4] = 0x00;
        bytes[5] = verify(bytes, 0, 5);
        bytes[6] = (byte)getResources().getInteger(R.integer.BLE_END);

        ECBLE.easySendData(bytes);
        Log.d(TAG, "addDataStart: ");
    }

    /**
     * Frames one 384-byte block into 391 bytes: head, command, block number, two length bytes,
     * payload at indices 5 to 388, checksum, end. For a 1000-byte payload, block 2 starts at
     * offset 768 and copies min(384, 232) = 232 bytes, leaving indices 237 to 388 zero.
     */
    private void sendBlockData(int n) {
        int length = 384;
        byte[] head = new byte[391];

        head[1] = (byte) getResources().getInteger(R.integer.BLE_CMD_H_DATA);
        // Only the low eight bits of n are sent, so block 256 carries the same number as block 0.
        head[2] = (byte) n;

        // 数据长度 0x0180
        head[3] = 0x01;
        head[4] = (byte) 0x80;

        Log.d(TAG, "doTask: " + sendArry.length + " " + n + " " + 391 + 384);
        // 最后一块可能不足384字节，其余补0
        System.arraycopy(sendArry, n * length, head, 5, Math.min(length, sendArry.length - n * length));

        // BLE_HEAD takes index 0 and BLE_END index 390, as in the short frames. The head must be
        // set before the checksum below, which includes it.
        head[0] = (byte) getResources().getInteger(R.integer.BLE_HEAD);
        head[389] = verify(head, 0, 389);
        head[390] = (byte) getResources().getInteger(R.integer.BLE_END);

        ECBLE.easySendData(head);
    }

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
                throw new IllegalArgumentException("Bitmap is not 32x32 pixels");
            }

            // 遍历像素并填充 byteArray
            for (int x = 0; x < width; x++) {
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

    protected Bitmap cropAndScaleFrame(Bitmap frame, CropConfig cropConfig) {
        int sourceWidth = frame.getWidth();
        int sourceHeight = frame.getHeight();
        // The ratios are fractions of the frame, clamped so that the square stays inside it. For a
        // 640x480 frame with size 0.5, x 0.25 and y 0.5, the square is 240 and left is 160. Top is
        // min(480 - 240, 240) = 240, so the crop covers 160 to 400 across and 240 to 480 down
        // before scaling to 32x32.
        int baseSquare = Math.min(sourceWidth, sourceHeight);
        // A sizeRatio above 1 is capped at the full short side, and a tiny or negative one still
        // gives at least 1 pixel.
        int square = Math.max(1, Math.min(baseSquare, (int) (baseSquare * cropConfig.sizeRatio)));
        int left = Math.max(0, Math.min(sourceWidth - square, (int) (sourceWidth * cropConfig.xRatio)));
        int top = Math.max(0, Math.min(sourceHeight - square, (int) (sourceHeight * cropConfig.yRatio)));

        Bitmap cropped = Bitmap.createBitmap(frame, left, top, square, square);
        return Bitmap.createScaledBitmap(cropped, 32, 32, true);
    }

    /**
     * The speed slider sheet for one delay level of the status: level reads it, setLevel stores a
     * change and send sends it to the screen.
     */
    protected void selectSpeed(ToIntFunction<MCUMsg> level, ObjIntConsumer<MCUMsg> setLevel, Consumer<Byte> send){
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View v= LayoutInflater.from(this).inflate(R.layout.bottom_seek_bar,null);
        bottomSheetDialog.setContentView(v);

        SeekBar mySeekBar = v.findViewById(R.id.mySeekBar);
        TextView textView=v.findViewById(R.id.showSpeed);
        // The slider runs opposite to the stored level: level 1 shows as 100 and level 100 as 1.
        // With no status yet it starts at 1. These setProgress calls come before the listener is
        // set, so opening the sheet sends nothing.
        if(getMcuMsg()==null){
            mySeekBar.setProgress(1);
            textView.setText(getString(R.string.speed_show)+1);
        }else{
            mySeekBar.setProgress(101-level.applyAsInt(getMcuMsg()));
            textView.setText(getString(R.string.speed_show)+(101-level.applyAsInt(getMcuMsg())));
        }
        mySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A progress of 0 is pushed back to 1, and p reads the value back from the
                    // slider, so the smallest value sent is 101 - 1 = 100.
                    if(progress<1){
                        seekBar.setProgress(1);
                    }
                int p=seekBar.getProgress();
                String speedMsg=getString(R.string.speed_show)+p;
                textView.setText(speedMsg);
                // Updating the cached status lets the sheet reopen at the new position without
                // asking the screen for a new status.
                if(getMcuMsg()!=null){
                    setLevel.accept(getMcuMsg(), 101-p);
                }
                // Sent on every change, so dragging across the slider sends one frame for each
                // value passed.
                send.accept((byte) (101-p));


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

    protected static class CropConfig {
        /**
         * Fractions of the source frame: xRatio and yRatio scale the width and height to give the
         * left and top edges, and sizeRatio scales the shorter side to give the square.
         */
        float xRatio;
        float yRatio;
        float sizeRatio;

        /**
         * The crop screen's result. Missing extras default to offset 0,0 and size 1, which is the
         * largest square at the top-left.
         */
        static CropConfig from(Intent data) {
            CropConfig config = new CropConfig();
            config.xRatio = data.getFloatExtra(MediaCropActivity.EXTRA_CROP_X_RATIO, 0f);
            config.yRatio = data.getFloatExtra(MediaCropActivity.EXTRA_CROP_Y_RATIO, 0f);
            config.sizeRatio = data.getFloatExtra(MediaCropActivity.EXTRA_CROP_SIZE_RATIO, 1f);
            return config;
        }
    }

    private String getRealPathFromUri(Uri contentUri) {


        return null;
    }
}
