/*
 * Pixel-drawing screen that sends each painted cell on through drawPixel. DIYPixelGridView reports
 * each cell to diyDraw, which splits the colour into red, green and blue bytes. select_color opens
 * a colour picker sheet that updates the preview, the grid's current colour and the stored
 * currentColor. clearDIY clears the grid and restarts the activity.
 */
package com.talrevan.RhythmicBox;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.talrevan.RhythmicBox.util.DIYPixelGridView;

import top.defaults.colorpicker.ColorPickerView;

public class DIYActivity extends BaseActivity {
    private static final String TAG = "DIYActivity";
    private ImageView showColor;//显示选择的颜色
    private ColorPickerView myColorExtractor;//颜色选择器
    private View bottomView;//底部布局
    private BottomSheetDialog bottomSheetDialog;
    private DIYPixelGridView diyPixelGridView;
    /**
     * Kept without alpha and made static, so the choice survives the restart in clearDIY. Alpha is
     * added back wherever the colour is shown.
     */
    private static int currentColor=0x00FFFFFF;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_diyactivity);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        showColor = findViewById(R.id.showColor);
        // OR with 0xFF000000 makes the colour opaque; otherwise the default 0x00FFFFFF would draw
        // fully transparent.
        showColor.setBackgroundColor(currentColor | 0xFF000000);
        // diyDraw is passed as the grid's per-pixel callback.
        diyPixelGridView = new DIYPixelGridView(this,this::diyDraw);
        drawModel();
        diyPixelGridView.clearScreen();
    }

    public void back(View view) {
        finish();
    }

    /**
     * Splits 0xRRGGBB into bytes: 0xff8000 gives 255, 128 and 0. The byte cast keeps the bits, so
     * 255 becomes -1 as a Java byte.
     */
    private void diyDraw(int x, int y, int color) {
        //DIY绘图
        String s=String.format("x:%d y:%d color:0x%s",x,y,Integer.toHexString(color));
        Log.d(TAG, "diyDraw: "+s);
        drawPixel(x,y,(byte) (color>>16&0xff),(byte) (color>>8&0xff),(byte) (color&0xff));
    }

    /**
     * After clearing the grid, the activity finishes and restarts with its own intent, so a fresh
     * instance rebuilds the screen. currentColor carries over because it is static.
     */
    public void clearDIY(View view) {
        diyPixelGridView.clearScreen();
        // 获取Intent
        Intent intent = getIntent();
        // 结束当前Activity
        finish();
        // 重新启动当前Activity
        startActivity(intent);
    }

    public void select_color(View view) {
        bottomSheetDialog = new BottomSheetDialog(this,R.style.BottomSheetDialog);
        // 获取底部视图
        bottomView = View.inflate(this, R.layout.bottom_select_color, null);
        // 设置底部视图为 BottomSheetDialog 的内容视图
        bottomSheetDialog.setContentView(bottomView);

        // 设置点击外部取消
        bottomSheetDialog.setCanceledOnTouchOutside(true);

        // 获取颜色选择器
        myColorExtractor = bottomView.findViewById(R.id.text_color_select);
        myColorExtractor.subscribe((color, fromUser) -> {
            // 更新 RGB 值和颜色的显示
            EditText red_color=bottomView.findViewById(R.id.red_color);
            EditText green_color=bottomView.findViewById(R.id.green_color);
            EditText blue_color=bottomView.findViewById(R.id.blue_color);
            Log.d(TAG, "selectColor: 0x"+Integer.toHexString(color).toUpperCase());
            red_color.setText(""+(color>>16&0xff));
            green_color.setText(""+(color>>8&0xff));
            blue_color.setText(""+(color&0xff));
            // Alpha is stripped before storing and restored in onCreate and in the initial-colour
            // call below.
            currentColor=color&0x00FFFFFF;
            showColor.setBackgroundColor(color);
            diyPixelGridView.setCurrentColor(color);
        });
        // The picker opens on the last chosen colour, made opaque.
        myColorExtractor.setInitialColor(currentColor | 0xFF000000);
        // 显示底部布局
        bottomSheetDialog.show();
    }
}
