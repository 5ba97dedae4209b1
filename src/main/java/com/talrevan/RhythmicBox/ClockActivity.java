/*
 * Screen for choosing how the clock looks and sending the current time with those choices through
 * sendTime. timeBean holds the chosen style name, colour mode name and RGB colour. The colorMode
 * and stylePosition bytes hold list positions. selectStyle and selecColor both open one shared
 * list sheet, seleteValue, whose click handler decides what to update by checking which array it
 * was given. Picking the single-colour mode also opens the RGB picker in selectColor. startTime
 * turns the stored choices into byte codes and sends them with the date and time packed into six
 * bytes.
 */
package com.talrevan.RhythmicBox;

import android.os.Bundle;
import android.util.Log;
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
import com.talrevan.RhythmicBox.DataBean.TimeBean;

import java.util.Calendar;

import top.defaults.colorpicker.ColorPickerView;

public class ClockActivity extends BaseActivity {
    private static final String TAG = "ClockActivity";
    /**
     * The position of each entry is the colour mode code that startTime sends. Index 1 is the only
     * mode that opens the custom colour picker.
     */
    private final String timeColor[]={"随机","单色","彩色1","彩色2","彩色3","彩色4","彩色5","彩色6"};
    private String timeType[]={"12","24"};
    private String dateType[]={""};
    /**
     * startTime compares timeBean's style against these names to choose code 0, 1 or 2. Renaming
     * an entry here also changes which stored names match.
     */
    private String timeStyle[]={"样式1","样式2","样式3"};
    private TextView showColor;//显示选择的颜色
    private TimeBean timeBean;
    private ColorPickerView myColorExtractor;//颜色选择器
    private View bottomView;//底部布局
    private BottomSheetDialog bottomSheetDialog;
    /**
     * Position of the chosen mode in timeColor, sent unchanged. It starts at 0 to match
     * timeColor[0], which onCreate stores.
     */
    private byte colorMode=0;
    private TextView showStyle;

    private byte stylePosition=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_clock);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        showColor=findViewById(R.id.showColor);
        showStyle=findViewById(R.id.showStyle);
        //初始化控件
        showColor.setBackground(null);
        showColor.setText(timeColor[0]);
        timeBean=new TimeBean();
        // The default style is the third entry, so startTime sends style 2 until the user picks
        // another. The green colour is where the picker first opens.
        timeBean.setStyle(timeStyle[2]);
        timeBean.setColorData(0xff00ff00);
        timeBean.setColorMode(timeColor[0]);
    }

    private void selectColor() {
        //创建一个 BottomSheetDialog 对象
        bottomSheetDialog = new BottomSheetDialog(this,R.style.BottomSheetDialog);
        // 获取底部视图
        bottomView = View.inflate(this, R.layout.bottom_select_color, null);
        // 设置底部视图为 BottomSheetDialog 的内容视图
        bottomSheetDialog.setContentView(bottomView);

        // 设置点击外部取消
        bottomSheetDialog.setCanceledOnTouchOutside(true);

        // 获取颜色选择器
        myColorExtractor = bottomView.findViewById(R.id.text_color_select);
        // Runs on each colour change. It splits the ARGB int into red, green and blue: for
        // example, 0xff12ab34 shows 18, 171 and 52. It stores the full colour in timeBean and
        // paints the preview, clearing its mode text.
        myColorExtractor.subscribe((color, fromUser) -> {
            // 更新 RGB 值和颜色的显示
            Log.d(TAG, "selectColor: "+Integer.toHexString(color));
            EditText red_color=bottomView.findViewById(R.id.red_color);
            EditText green_color=bottomView.findViewById(R.id.green_color);
            EditText blue_color=bottomView.findViewById(R.id.blue_color);
            red_color.setText(String.valueOf(color >> 16 & 0xff));
            green_color.setText(String.valueOf(color >> 8 & 0xff));
            blue_color.setText(String.valueOf(color >> 0 & 0xff));
            timeBean.setColorData(color);
            showColor.setBackgroundColor(color);
            showColor.setText("");
        });
        // The picker opens on the last stored colour, so reopening it keeps the previous choice.
        myColorExtractor.setInitialColor(timeBean.getColorData());
        // 显示底部布局
        bottomSheetDialog.show();
    }
    public void back(View view) {
        finish();
    }

    public void select_time_date(View view) {
    }

    public void select_time_type(View view) {
    }

    public void startTime(View view) {
        // 获取当前时间
        Calendar calendar = Calendar.getInstance();
        // The year is counted from 1900 so it fits in one byte: 2024 gives 124.
        int year = calendar.get(Calendar.YEAR)-1900;
        int month = calendar.get(Calendar.MONTH) + 1; // 月份从0开始，所以加1
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        System.out.println("当前时间：" + year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second);
        // Each value is cast to a byte in the order year, month, day, 24-hour hour, minute,
        // second.
        byte[] data={(byte) year,(byte) month,(byte) day,(byte) hour,(byte) minute,(byte) second};
        int style=1;
        // The style code comes from the stored name. Any name other than the first two gives 2.
        if (timeBean.getStyle().equals(timeStyle[0]))
        {
            style=0;
        } else if (timeBean.getStyle().equals(timeStyle[1])) {
            style=1;
        }else {
            style=2;
        }
        // The colour goes out as three bytes with alpha dropped. It is sent whatever the colour
        // mode is.
        sendTime(data,(byte) style,colorMode,(byte) (timeBean.getColorData()>>16&0xff),(byte) (timeBean.getColorData()>>8&0xff),(byte) (timeBean.getColorData()&0xff));
    }
    /**
     * Shows data as a list in a bottom sheet. The handler compares array references with ==, so
     * callers must pass the timeStyle or timeColor fields themselves. Any other array makes a
     * click only close the sheet. The timeBean parameter hides the field of the same name.
     */
    private void seleteValue(String[] data,TimeBean timeBean)
    {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View bottomSheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_layout, null);
        bottomSheetDialog.setContentView(bottomSheetView);
        // 获取ListView并设置Adapter
        ListView listView = bottomSheetView.findViewById(R.id.list_view);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, data);
        listView.setAdapter(adapter);

        // 设置ListView点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = (String) parent.getItemAtPosition(position);
                // The list closes first, so the colour picker that selectColor opens does not sit
                // on top of it.
                bottomSheetDialog.dismiss();
                if(data==timeStyle)
                {
                    stylePosition=(byte) position;
                    timeBean.setStyle(selectedItem);
                    showStyle.setText(selectedItem);
                } else if (data==timeColor) {
                    colorMode=(byte) position;
                    timeBean.setColorMode(selectedItem);
                    // Only single colour opens the RGB picker. Other modes clear the preview
                    // colour and show the mode name instead.
                    if(colorMode==1)
                    {
                        selectColor();
                    }else {
                        showColor.setBackground(null);
                        showColor.setText(selectedItem);
                    }
                }
            }
        });
        bottomSheetDialog.show();
    }

    public void selectStyle(View view) {
        seleteValue(timeStyle,timeBean);
    }

    public void selecColor(View view) {
        seleteValue(timeColor,timeBean);
    }
}
