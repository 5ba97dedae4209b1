/*
 * Settings screen that shows the app version and offers bottom-sheet pickers for language and
 * display rotation, confirmation dialogs for clearing programs and for a factory reset, a panel of
 * status values read from getMcuMsg(), and dialogs that show legal texts from raw resources.
 * clear_device and factory both go through showCustomDialog, which runs the passed action only
 * when its positive button is tapped. select_rotate sends the chosen index through changeDir and
 * also writes it into the cached MCU message, so showMCUMsg later shows the same direction. The
 * picker arrays are filled in onCreate and must exist before any picker opens.
 */
package com.talrevan.RhythmicBox;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;

public class SettingActivity extends BaseActivity {
    private static final String TAG = "SettingActivity";
    /**
     * Picker entries are filled in onCreate because getString needs the created activity.
     */
    private String[] language;
    /**
     * The order 0°, 90°, 180°, 270° matters, because the list position is used as the direction
     * code and matches the 1/2/3 cases in showMCUMsg.
     */
    private String[] rotationAgle;

    // 定义回调接口
    private interface OnPositiveButtonClickListener {
        /**
         * Action that showCustomDialog runs when the positive button is tapped; the method
         * references clearProgrameData and factoryMode are passed as this.
         */
        void onPositiveClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_setting);
        // Pads the root view by the system bar insets so that content drawn edge-to-edge is not
        // hidden under the status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        language = new String[]{getString(R.string.Chinese)};
        rotationAgle = new String[]{getString(R.string._0d), getString(R.string._90d), getString(R.string._180d), getString(R.string._270d)};
        recBLEHandle();
        TextView textView = findViewById(R.id.version);
        // Reads versionName for this package; if the package lookup fails, the label is left blank
        // and the screen still opens.
        try {
            // 获取 PackageManager 实例
            PackageManager pm = getPackageManager();
            // 获取当前应用的包信息
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            // 获取版本名称
            String versionName = packageInfo.versionName;
            textView.setText("Version: "+versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // 处理异常
            Log.e(TAG, "onCreate: ",e);
            textView.setText("");
        }
    }

    /**
     * Opens a bottom sheet listing the language entries; tapping a row only closes the sheet.
     */
    public void select_language(View view) {
        // 显示底部弹窗
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View bottomSheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_layout, null);
        bottomSheetDialog.setContentView(bottomSheetView);

        // 设置列表视图和适配器
        ListView listView = bottomSheetView.findViewById(R.id.list_view);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, language);
        listView.setAdapter(adapter);
        // 设置条目点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // 获取点击的条目内容
                String item = (String) adapterView.getItemAtPosition(position);
                bottomSheetDialog.dismiss();
            }
        });
        bottomSheetDialog.show();
    }

    public void clear_device(View view) {
        // The clear action runs only after the positive button of the confirmation dialog is
        // tapped.
        showCustomDialog("确定清空节目吗？", this::clearProgrameData);
    }

    /**
     * Shows custom_dialog in a plain Dialog widened to the full screen width, with no message or
     * button handlers set.
     */
    private void showC() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Builds a confirmation dialog from custom_dialog with content as its message. The positive
     * button runs the listener and then dismisses; the negative button dismisses and then logs.
     * Taps outside the dialog do not close it.
     */
    private void showCustomDialog(String content, OnPositiveButtonClickListener listener) {
        // 创建一个自定义布局的View
        View customView = getLayoutInflater().inflate(R.layout.custom_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(customView);

        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        TextView positiveButton = customView.findViewById(R.id.dialog_button_positive);
        TextView negativeButton = customView.findViewById(R.id.dialog_button_negative);

        TextView msg_text = customView.findViewById(R.id.dialog_msg);
        msg_text.setText(content);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // With a null listener, the positive button only closes the dialog.
                if (listener != null) {
                    listener.onPositiveClick();
                }
                dialog.dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
                onNegativeButtonClick();
            }
        });
        dialog.show();
    }

    private void onPositiveButtonClick() {
        Log.d(TAG, "onPositiveButtonClick: ");
    }
    private void onNegativeButtonClick() {
        Log.d(TAG, "onNegativeButtonClick: ");
    }

    /**
     * Shows device status only when getMcuMsg() is non-null; otherwise a toast asks the user to
     * connect first.
     */
    public void showMCUMsg(View view) {
        if(getMcuMsg()!=null){
            BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
            View bottomSheetView = LayoutInflater.from(this).inflate(R.layout.bottom_msg_layout, null);
            bottomSheetDialog.setContentView(bottomSheetView);

            TextView showVersion = bottomSheetView.findViewById(R.id.showVersion);
            TextView showProgrameCount = bottomSheetView.findViewById(R.id.showProgrameCount);
            TextView showUsed = bottomSheetView.findViewById(R.id.showUsed);
            TextView showGifSpeed = bottomSheetView.findViewById(R.id.showGifSpeed);
            TextView showPictureSpeed = bottomSheetView.findViewById(R.id.showPictureSpeed);
            TextView showFontSpeed = bottomSheetView.findViewById(R.id.showFontSpeed);
            TextView showDir = bottomSheetView.findViewById(R.id.showDir);
            TextView showDeviceID = bottomSheetView.findViewById(R.id.showDeviceID);


            showVersion.setText("固件版本号："+getMcuMsg().getVersion());
            showProgrameCount.setText("节目数："+getMcuMsg().getAll_programe_number());

            DecimalFormat formatter = new DecimalFormat("0.0%");
            // Divides the used value by the fixed 913408 and formats it with one decimal place: a
            // used value of 456704 gives 0.5, shown as 50.0%.
            double percent = getMcuMsg().getUsed()/913408d;
            showUsed.setText("存储使用空间："+formatter.format(percent));

            // Delay levels are shown inverted as speeds: level 1 reads as 100, and level 100 reads
            // as 1.
            showGifSpeed.setText("动图速度："+(101-getMcuMsg().getGif_delay_level()));
            showPictureSpeed.setText("图片速度："+(101-getMcuMsg().getPicture_delay_level()));
            showFontSpeed.setText("字体速度："+(101-getMcuMsg().getFont_delay_level()));

            // Direction codes 1, 2 and 3 map to 90°, 180° and 270°; 0 and any other value fall
            // back to 0°.
            String dir = "方向：0°";
            switch (getMcuMsg().getDir()){
                case 1:
                    dir = "方向：90°";
                    break;
                case 2:
                    dir = "方向：180°";
                    break;
                case 3:
                    dir = "方向：270°";
                    break;
                default:
                    break;
            }
            showDir.setText(dir);
            showDeviceID.setText("ID："+getMcuMsg().getDevice_name());

            bottomSheetDialog.show();

        }else {
            showToast("请先连接屏幕");
        }
    }


    /**
     * Rotation picker in which the tapped position 0–3 is the direction code.
     */
    public void select_rotate(View view) {
        // 显示底部弹窗
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View bottomSheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_layout, null);
        bottomSheetDialog.setContentView(bottomSheetView);

        // 设置列表视图和适配器
        ListView listView = bottomSheetView.findViewById(R.id.list_view);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rotationAgle);
        listView.setAdapter(adapter);

        // 设置条目点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // 获取点击的条目内容
                String item = (String) adapterView.getItemAtPosition(position);
                bottomSheetDialog.dismiss();
                Log.d(TAG, "onItemClick: "+item+" position:"+position);
                // Sends the direction first and then mirrors it into the cached MCU message if one
                // exists, so the status panel stays in step; changeDir is called even when no
                // message is cached.
                changeDir((byte) position);
                if(getMcuMsg()!=null){
                    getMcuMsg().setDir(position);
                }


            }
        });
        bottomSheetDialog.show();
    }

    public void back(View view) {
        finish();
    }

    public void factory(View view) {
        // The factory reset action runs only after the positive button is tapped.
        showCustomDialog("确定恢复出厂设置吗？", this::factoryMode);
    }

    public void openUserAgreement(View view) {
        showLegalDocumentDialog(getString(R.string.user_agreement), R.raw.user_agreement);
    }

    public void openPrivacyPolicy(View view) {
        showLegalDocumentDialog(getString(R.string.privacy_policy), R.raw.privacy_policy);
    }

    /**
     * Shows a titled dialog whose body is the text of the given raw resource; a tap outside the
     * dialog or the close button dismisses it.
     */
    private void showLegalDocumentDialog(String title, int rawResId) {
        View customView = getLayoutInflater().inflate(R.layout.dialog_legal_document, null);
        TextView legalTitle = customView.findViewById(R.id.legal_title);
        TextView legalBody = customView.findViewById(R.id.legal_body);
        TextView closeButton = customView.findViewById(R.id.legal_btn_close);
        legalTitle.setText(title);
        legalBody.setText(readRawText(rawResId));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(customView);
        Dialog dialog = builder.create();
        closeButton.setOnClickListener(v -> dialog.dismiss());
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Background and width are set after show(). The width is 92% of the screen: 1080 px gives
        // 993 px once the float is truncated.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.92f);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Reads a raw resource line by line as UTF-8, rejoins the lines with '\n' and trims both ends.
     * A read error is logged and yields an empty body. Both streams are closed by
     * try-with-resources.
     */
    private String readRawText(int resId) {
        StringBuilder sb = new StringBuilder();
        try (InputStream inputStream = getResources().openRawResource(resId);
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            Log.e(TAG, "readRawText", e);
            return "";
        }
        return sb.toString().trim();
    }
}
