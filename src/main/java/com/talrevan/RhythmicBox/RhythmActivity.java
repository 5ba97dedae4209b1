/*
 * Lets the user pick an effect style, a width and a color mode from bottom-sheet lists, plus a
 * custom color from a picker sheet, then hands the choices to the inherited startFreq as bytes.
 * Each pick updates a label view and a FreqBean that holds the chosen strings and color, while
 * three byte fields keep the chosen list positions. The start button goes through sendFreq, which
 * reads those positions and splits the bean's color into red, green and blue bytes.
 */
package com.talrevan.RhythmicBox;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.talrevan.RhythmicBox.DataBean.FreqBean;

import top.defaults.colorpicker.ColorPickerView;

/**
 * Rhythm screen. Allows users to configure frequency effect style, width, and color mode.
 */
public class RhythmActivity extends BaseActivity {

    private static final String TAG = "RhythmActivity";

    /**
     * These arrays are matched by reference in seleteValue, so the click handlers must pass these
     * exact fields and not copies.
     */
    private final String[] freqEff = {"落雪", "频谱柱", "点符跳动", "中分"};
    private final String[] freqWidth = {"1", "2", "4"};
    private final String[] freqColor = {"随机", "单色", "彩色1", "彩色2", "彩色3", "彩色4", "彩色5", "彩色6"};

    private FreqBean freqBean;
    private BottomSheetDialog bottomSheetDialog;
    private View bottomView;
    private ColorPickerView myColorExtractor;
    private TextView showColor, showStyle, showWidth;

    /**
     * These hold list positions, not the labels: picking "4" from freqWidth stores 2. All start at
     * 0, which matches the index-0 defaults set in onCreate.
     */
    private byte colorMode = 0;
    private byte width = 0;
    private byte stylePosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_rhythm);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        showColor = findViewById(R.id.showColor);
        showStyle = findViewById(R.id.showStyle);
        showWidth = findViewById(R.id.showWidth);
        // Clears any picked color swatch so the label shows the default mode text instead.
        showColor.setBackground(null);
        showColor.setText(freqColor[0]);
        freqBean = new FreqBean();
        freqBean.setEff(freqEff[0]);
        freqBean.setWidth(freqWidth[0]);
        // Color.GREEN is 0xFF00FF00, so sending before any pick gives red 0, green 255, blue 0.
        freqBean.setColorData(Color.GREEN);
        freqBean.setColorMode(freqColor[0]);
    }

    public void back(View view) {
        finish();
    }

    /**
     * A new dialog and picker are built on each call, and the listener is subscribed before the
     * initial color is set.
     */
    private void selectColor() {
        bottomSheetDialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
        bottomView = View.inflate(this, R.layout.bottom_select_color, null);
        bottomSheetDialog.setContentView(bottomView);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        myColorExtractor = bottomView.findViewById(R.id.text_color_select);
        myColorExtractor.subscribe((color, fromUser) -> {
            EditText editTextR = bottomView.findViewById(R.id.red_color);
            EditText editTextG = bottomView.findViewById(R.id.green_color);
            EditText editTextB = bottomView.findViewById(R.id.blue_color);
            // Shifts pull out each channel and drop alpha: 0xFF33CC66 fills in 51, 204 and 102.
            editTextR.setText("" + ((color >> 16) & 0xff));
            editTextG.setText("" + ((color >> 8) & 0xff));
            editTextB.setText("" + (color & 0xff));
            freqBean.setColorData(color);
            showColor.setBackgroundColor(color);
            showColor.setText("");
        });
        myColorExtractor.setInitialColor(freqBean.getColorData());
        bottomSheetDialog.show();
    }

    /**
     * One list sheet serves all three settings, and the handler tells them apart by which array
     * was passed in.
     */
    private void seleteValue(final String[] data, final FreqBean freqBean) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_layout, null);
        bottomSheetDialog.setContentView(view);
        ListView listView = view.findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, data));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectIt = (String) parent.getItemAtPosition(position);
                bottomSheetDialog.dismiss();
                if (data == freqEff) {
                    stylePosition = (byte) position;
                    freqBean.setEff(selectIt);
                    showStyle.setText(selectIt);
                } else if (data == freqWidth) {
                    showWidth.setText(selectIt);
                    width = (byte) position;
                    freqBean.setWidth(selectIt);
                } else if (data == freqColor) {
                    // Index 1 of freqColor opens the picker, and the label is replaced by the
                    // picked color once the listener fires. Any other mode clears the swatch and
                    // shows its name.
                    colorMode = (byte) position;
                    freqBean.setColorMode(selectIt);
                    if (selectIt.equals(freqColor[1])) {
                        selectColor();
                    } else {
                        showColor.setBackground(null);
                        showColor.setText(selectIt);
                    }
                }
            }
        });
        bottomSheetDialog.show();
    }

    public void selecColor(View view) {
        seleteValue(freqColor, freqBean);
    }

    public void selsectWidth(View view) {
        seleteValue(freqWidth, freqBean);
    }

    public void selsectEff(View view) {
        seleteValue(freqEff, freqBean);
    }

    /**
     * The byte casts wrap values above 127, so green 255 is passed as -1. Only the low eight bits
     * are kept.
     */
    private void sendFreq() {
        // The chosen color is passed as separate R, G, B bytes
        startFreq(colorMode,
                (byte) ((freqBean.getColorData() >> 16) & 0xff),
                (byte) ((freqBean.getColorData() >> 8) & 0xff),
                (byte) (freqBean.getColorData() & 0xff),
                width, stylePosition);
    }

    public void startFreq(View view) {
        sendFreq();
    }
}
