/*
 * Screen for composing text to send to the connected display: the user types text, picks size,
 * font, scroll effect and color, then sends it. onCreate builds the default TextBean and
 * initialises WordManager; each picker then updates textBean and refreshes the labels through
 * setTextBean. sendFontData2MCU checks the BLE link and calls productFontData to rasterise
 * inputStr at 32 rows into the pixels grid and the RGB byte buffer sendArry. It then hands
 * sendArry and an effect code to startSendFontTasks. The typed text lives in the static inputStr,
 * which a TextWatcher keeps current.
 */
package com.talrevan.RhythmicBox;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.talrevan.RhythmicBox.DataBean.MCUMsg;
import com.talrevan.RhythmicBox.DataBean.TextBean;
import com.ralterix.freetype.word.WordManager;

import top.defaults.colorpicker.ColorPickerView;

public class TextActivity extends BaseActivity {

    /**
     * Static, so it is shared by all instances and outlives the activity; productFontData reads it
     * instead of reading the EditText.
     */
    private static String inputStr = "";
    private static final String TAG = "TextActivity";
    /**
     * Option lists that selete_value tells apart by reference; the order of fontEff gives the
     * effect codes 0, 1 and 2.
     */
    private final String[] fontSize = new String[]{"32", "16"};
    private final String[] fontStyle = new String[]{"宋体", "楷体"};
    private final String[] fontEff = new String[]{"固定", "左移", "右移"};
    private final String[] fontSpeed = new String[]{"L1", "L2", "L3", "L4", "L5"};
    private TextBean textBean;

    private ImageView showColor;
    private TextView selectSize;
    private TextView selectType;
    private TextView selectEff;
    private TextView selectSpeed;
    private ColorPickerView myColorExtractor;
    private BottomSheetDialog bottomSheetDialog;
    private View bottomView;
    /**
     * RGB without alpha, white by default; alpha 0xFF is ORed in only when painting the swatch or
     * seeding the picker.
     */
    private int currentColor = 0xFFFFFF;

    private EditText editText;


    /**
     * Re-finds the four labels and shows the current textBean values; it is called from onCreate
     * and after each pick.
     */
    private void setTextBean() {
        selectSize = findViewById(R.id.select_size);
        selectType = findViewById(R.id.select_type);
        selectEff = findViewById(R.id.select_eff);
        selectSpeed = findViewById(R.id.select_speed);

        selectSize.setText(textBean.getSize());
        selectType.setText(textBean.getType());
        selectEff.setText(textBean.getEff());
        selectSpeed.setText(textBean.getSpeed());
    }


    /**
     * Opens the color sheet. Each color change fills the R, G and B fields, keeps the low 24 bits
     * in currentColor and paints the swatch. For example, 0xFF3366CC gives 51, 102, 204 and a
     * currentColor of 0x3366CC.
     */
    private void selectColor() {
        bottomSheetDialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
        bottomView = View.inflate(this, R.layout.bottom_select_color, null);
        bottomSheetDialog.setContentView(bottomView);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        myColorExtractor = bottomView.findViewById(R.id.text_color_select);
        myColorExtractor.subscribe((color, fromUser) -> {
            EditText redEditText = bottomView.findViewById(R.id.red_color);
            EditText greenEditText = bottomView.findViewById(R.id.green_color);
            EditText blueEditText = bottomView.findViewById(R.id.blue_color);

            redEditText.setText((color >> 16 & 0xFF) + "");
            greenEditText.setText((color >> 8 & 0xFF) + "");
            blueEditText.setText((color & 0xFF) + "");
            currentColor = color & 0xFFFFFF;
            showColor.setBackgroundColor(color);
            Log.d(TAG, "selectColor: " + Integer.toHexString(currentColor));
        });

        // Seeds the picker with the last chosen color, adding full alpha.
        myColorExtractor.setInitialColor(currentColor | 0xFF000000);
        bottomSheetDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setTextBean, which reads it.
        textBean = new TextBean(fontSize[0], fontStyle[0], fontEff[0], fontSpeed[0]);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_text);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Initialised here so that it is ready before productFontData rasterises any text.
        WordManager.getInstance().init(this);


        setTextBean();
        editText = findViewById(R.id.editext);

        showColor = findViewById(R.id.showColor);
        showColor.setBackgroundColor(currentColor | 0xFF000000);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                inputStr = s.toString();
            }
        });

    }


    /**
     * StringBuffer.reverse keeps surrogate pairs together, so characters outside the basic plane
     * stay intact.
     */
    public static String reverseString(String str) {
        // 类型转换，字符串无法反转
        StringBuffer sb = new StringBuffer(str);
        sb.reverse();
        return sb.toString();
    }


    /**
     * Filled by productFontData with 3 bytes per pixel in column-major order.
     */
    private byte[] sendArry = new byte[]{};

    /**
     * Rasterises inputStr at 32 rows into pixels[column][row], then packs it into sendArry; the
     * text is reversed first when the effect is fontEff[2].
     */
    private void productFontData() {
        int arrWidth = 32;
        String str = inputStr;
        if (textBean.getEff().equals("右移")) {
            str = reverseString(str);
        }
        // The loops below index arrs[i][j] as row i, column j, so the row count must not exceed
        // 32.
        byte[][] arrs = WordManager.getInstance().stringToLattice(str, arrWidth, 0);

        // 宽度按 32 列向上取整
        int fact_width = (arrs[0].length - 1) / 32 + 1;
        fact_width = fact_width * 32;
        Log.d(TAG, "afterTextChange11d: " + arrs.length + "-" + arrs[0].length + " " + fact_width);

        pixels = new int[fact_width][arrWidth];

        // Each 32-column block takes 32 × 32 × 3 = 3072 bytes, so the buffer size equals
        // fact_width × 32 × 3.
        sendArry = new byte[3072 * (((arrs[0].length - 1) / 32) + 1)];

        for (int i = 0; i < arrs.length; i++) {
            for (int j = 0; j < arrs[0].length; j++) {
                // A set dot becomes currentColor and a clear dot becomes 0x000000. Padding columns
                // past the text keep the array default 0.
                if (arrs[i][j] == 1) {
                    pixels[j][i] = currentColor;
                } else {
                    pixels[j][i] = 0x000000;
                }
            }
        }

        for (int j = 0; j < fact_width; j++) {
            for (int i = 0; i < arrWidth; i++) {
                // The pixel at column j, row i goes to offset (j × 32 + i) × 3 as R, G, B; for
                // example, column 1, row 0 starts at byte 96.
                sendArry[(j * arrWidth + i) * 3] = (byte) ((pixels[j][i] >> 16) & 0xFF);
                sendArry[(j * arrWidth + i) * 3 + 1] = (byte) ((pixels[j][i] >> 8) & 0xFF);
                sendArry[(j * arrWidth + i) * 3 + 2] = (byte) (pixels[j][i] & 0xFF);
            }
        }
    }

    private int[][] pixels;


    public void back(View view) {
        finish();
    }

    public void delete_text(View view) {
        editText.setText("");
    }

    public void select_color(View view) {
        selectColor();
    }


    /**
     * Shows arr in a bottom sheet and writes the chosen item to the bean field whose option array
     * is arr by identity, so callers must pass the fields themselves.
     */
    private void selete_value(String[] arr, TextBean bean) {
        // 显示底部弹窗
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View bottomSheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_layout, null);
        bottomSheetDialog.setContentView(bottomSheetView);

        // 设置列表视图和适配器
        ListView listView = bottomSheetView.findViewById(R.id.list_view);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, arr);
        listView.setAdapter(adapter);

        // 设置条目点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // 获取点击的条目内容
                String item = (String) adapterView.getItemAtPosition(position);
                bottomSheetDialog.dismiss();
                if (arr == fontSize) {
                    bean.setSize(item);
                } else if (arr == fontStyle) {
                    bean.setType(item);
                } else if (arr == fontEff) {
                    bean.setEff(item);
                } else if (arr == fontSpeed) {
                    bean.setSpeed(item);
                }
                setTextBean();
            }
        });
        bottomSheetDialog.show();
    }

    public void selsect_font_size(View view) {
        selete_value(fontSize, textBean);
    }

    public void selsect_font_type(View view) {
        selete_value(fontStyle, textBean);
    }

    public void selsect_eff(View view) {

        selete_value(fontEff, textBean);
    }


    public void selsect_speed(View view) {
        // Speed is handled through the font delay level of the MCU message and
        // changeFONTSpeedSendMCU, not through the fontSpeed list.
        selectSpeed(MCUMsg::getFont_delay_level, MCUMsg::setFont_delay_level, this::changeFONTSpeedSendMCU);
    }

    /**
     * Returns with a toast when not connected; otherwise it rebuilds sendArry from the current
     * text and settings before sending.
     */
    public void sendFontData2MCU(View view) {
        if (!ECBLE.BLEConnected()) {
            showToast("未连接屏幕，请先连接");
            return;
        }
        productFontData();

        // Effect codes follow the order of fontEff; a label that matches none of them keeps 0x00.
        byte eff = 0x00;
        if (textBean.getEff().equals(fontEff[0])) {
            eff = 0x00; //固定
        } else if (textBean.getEff().equals(fontEff[1])) {
            eff = 0x01; //左移
        } else if (textBean.getEff().equals(fontEff[2])) {
            eff = 0x02; //右移
        }

        startSendFontTasks(this, sendArry,eff);


    }


}
