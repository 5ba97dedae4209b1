/*
 * Lists nearby Bluetooth LE devices named like this app's hardware in a side drawer, connects to
 * the one tapped, and launches the feature screens. A pull-to-refresh clears the lists, opens the
 * Bluetooth adapter through ECBLE and, once it reports available, starts a scan. The scan callback
 * fills deviceListData, and a 400 ms loop copies it into deviceListDataShow, which backs the
 * ListView adapter. Every ECBLE callback is posted back to the UI thread before touching views or
 * the lists.
 */
package com.talrevan.RhythmicBox;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    private static final String TAG = "MainActivity";
    DrawerLayout drawerLayout;
    /**
     * Master list of accepted scan results, keyed by id and changed only inside UI-thread scan
     * callbacks.
     */
    List<DeviceInfo> deviceListData = new ArrayList<>();
    /**
     * List handed to the ArrayAdapter, which keeps this same reference, so clearing or adding here
     * and then calling notifyDataSetChanged updates the ListView.
     */
    List<DeviceInfo> deviceListDataShow = new ArrayList<>();
    Adapter listViewAdapter = null;
    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private FrameLayout buttonOverlay;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.home_id);

        // Initialize UI
        uiInit();
        
    }
    
    @Override
    public void onBackPressed() {
        // The device list lives in the start drawer, so Back closes an open drawer before leaving
        // the activity.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onCreate runs before onStart and assigns listViewAdapter in uiInit, so it is non-null
        // here; the list stays empty until a scan reports devices again.
        deviceListData.clear();
        deviceListDataShow.clear();
        listViewAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    void uiInit(){
        // EdgeToEdge draws the layout behind the system bars, so the root is padded by their
        // insets to keep content visible.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.home_id), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        getWindow().setStatusBarColor(0xFF01A4EF);
        WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(getWindow().getDecorView());
        if (windowInsetsController != null){
            // False gives light status bar icons, which contrast with the dark blue bar set above.
            windowInsetsController.setAppearanceLightStatusBars(false);
        }
        getWindow().setNavigationBarColor(0xFFFFFFFF);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 and up this stops the system from laying its own contrast scrim over the
            // white navigation bar.
            getWindow().setNavigationBarContrastEnforced(false);
        }
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setColorSchemeColors(0xFF01A4EF);
        // The refresh empties both lists at once; after a one-second delay it stops the spinner
        // and reopens the adapter, which starts a new scan if Bluetooth is available.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            deviceListData.clear();
            deviceListDataShow.clear();
            listViewAdapter.notifyDataSetChanged();
            new Handler().postDelayed(() -> {
                swipeRefreshLayout.setRefreshing(false);
                openBluetoothAdapter();
            },1000);
        });

        ListView listView = findViewById(R.id.list_view);
        // The adapter is bound to deviceListDataShow, never to deviceListData, so it only ever
        // draws the copies made in listRefresh.
        listView.setAdapter(listViewAdapter = new Adapter(this, R.layout.list_item, deviceListDataShow));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Connect to the selected device
            showConnectDialog(this,"连接中...");
            DeviceInfo deviceInfo = (DeviceInfo) listView.getItemAtPosition(position);
            // The connection listener is registered before createBLEConnection so the first state
            // report is not missed; the result is posted to the UI thread because the dialog,
            // drawer and toast are views.
            ECBLE.onBLEConnectionStateChange((connected, errCode, errMsg) -> {
                runOnUiThread(()->{
                    hideConnectDialog();
                    if(connected) {
                        drawerLayout.closeDrawer(Gravity.START);
                        showToast("连接成功！");
                    }else {
                        showAlert("提示", "屏幕已断开连接", ()->{});
                    }
                });
            });
            ECBLE.createBLEConnection(MainActivity.this, deviceInfo.id);
        });

        // Starts the self-rescheduling copy loop once per activity instance.
        listRefresh();
    }

    void listRefresh(){
        // Reschedules itself every 400 ms until the activity is destroyed, copying each entry so
        // scan callbacks changing rssi or name never touch objects the adapter is drawing.
        new Handler().postDelayed(() -> {
            if (isDestroyed()) {
                return;
            }
            deviceListDataShow.clear();
            for(DeviceInfo device : deviceListData) {
                deviceListDataShow.add(new DeviceInfo(device.id, device.name, device.mac, device.rssi));
            }
            listViewAdapter.notifyDataSetChanged();
            listRefresh();
        },400);
    }
    
    /**
     * The OK action runs the callback on a new background thread, so any callback that touches
     * views must post back with runOnUiThread, as openBluetoothAdapter's does.
     */
    void showAlert(String title, String message, Runnable callback) {
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK", (dialog, which) -> new Thread(callback).start())
            .setCancelable(false)
            .create()
            .show();
    }

    /**
     * The state listener is registered before the adapter is opened so its answer is caught; an
     * unavailable adapter shows the error, and on OK the error code chooses which settings screen
     * or permission dialog is opened.
     */
    void openBluetoothAdapter(){
        // 监听蓝牙状态
        ECBLE.onBluetoothAdapterStateChange((available, errCode, errMsg) -> {
            runOnUiThread(() -> {
                if (!available) {
                    showAlert("提示","打开蓝牙失败\n\n错误信息:"+errMsg,()->{
                        runOnUiThread(()->{
                            if (errCode == 10001) {
                                // 未打开蓝牙
                                Intent btIntent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                                startActivity(btIntent);
                            }
                            if (errCode == 10002) {
                                // 未打开位置开关
                                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                            if (errCode == 10003) {
                                // 未授予定位权限
                                new AppSettingsDialog.Builder(this).setTitle("提示").setRationale("请打开应用的定位权限").build().show();
                            }
                            if (errCode == 10004) {
                                // 未授予蓝牙权限
                                new AppSettingsDialog.Builder(this).setTitle("提示").setRationale("请打开应用的蓝牙权限，允许应用使用蓝牙连接附近的设备").build().show();
                            }
                        });
                    });
                }else{
                    Log.e("openBluetoothAdapter", "ok");
                    // Discovery is only started after the adapter reports available, so a failed
                    // open never starts a scan.
                    startBluetoothDevicesDiscovery();
                }
            });
        });
        ECBLE.openBluetoothAdapter(this);
    }

    void startBluetoothDevicesDiscovery(){
        // Repeat reports for a known id update its rssi and name in place and return early, so
        // each id appears once.
        ECBLE.onBluetoothDeviceFound((id,name,mac,rssi) -> {
            runOnUiThread(()->{
                for(DeviceInfo device : deviceListData) {
                    if (device.id.equals(id)) {
                        device.rssi = rssi;
                        device.name = name;
                        return;
                    }
                }
                // A new device is kept only if its name is exactly 19 characters and begins with
                // "RhyBox"; a shorter name such as "RhyBox1" is dropped, and rejected ids are
                // checked again on each later report.
                if(name.length() == 19 && name.substring(0,6).equals("RhyBox")) {

                    deviceListData.add(new DeviceInfo(id, name, mac, rssi));
                }
            });
        });
        ECBLE.startBluetoothDevicesDiscovery(this);
    }

    /**
     * EasyPermissions reads the result and calls back onPermissionsGranted or onPermissionsDenied
     * on this activity, which hand it on to ECBLE.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        ECBLE.onPermissionsGranted(this, requestCode, perms);
    }
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        ECBLE.onPermissionsDenied(requestCode,perms);
    }

    /**
     * Each navigation handler calls recBLEHandle and then queryMCUMsg before starting its screen.
     */
    public void gotoGraphics(View view) {
        recBLEHandle();
        queryMCUMsg();
        Intent intent = new Intent(MainActivity.this,PictureActivity.class);
        startActivity(intent);
    }

    public void select_device(View v){
        drawerLayout.openDrawer(Gravity.START);
    }

    public void gotoText(View view) {
        recBLEHandle();
        queryMCUMsg();
        Intent intent = new Intent(MainActivity.this,TextActivity.class);
        startActivity(intent);
    }

    public void gotoDIY(View view) {
        recBLEHandle();
        queryMCUMsg();
        Intent intent = new Intent(MainActivity.this,DIYActivity.class);
        startActivity(intent);
    }

    public void gotoLD(View view) {
        recBLEHandle();
        queryMCUMsg();
        Intent intent = new Intent(MainActivity.this,RhythmActivity.class);
        startActivity(intent);
    }

    public void gotoGIF(View view) {
        recBLEHandle();
        queryMCUMsg();
        Intent intent = new Intent(MainActivity.this,GIFActivity.class);
        startActivity(intent);
    }

    public void gotoTime(View view) {
        recBLEHandle();
        queryMCUMsg();
        Intent intent = new Intent(MainActivity.this,ClockActivity.class);
        startActivity(intent);
    }

    public void gotoProgrameList(View view) {
        recBLEHandle();
        queryMCUMsg();
    }

    public void gotoSetting(View view) {
        recBLEHandle();
        queryMCUMsg();
        Intent intent = new Intent(MainActivity.this,SettingActivity.class);
        startActivity(intent);
    }

    /**
     * Holds one scan result; listRefresh builds fresh instances from these fields so the adapter's
     * items are separate objects from the ones scan callbacks change.
     */
    static class DeviceInfo{
        String id;
        String name;
        String mac;
        int rssi;
        DeviceInfo(String id,String name,String mac, int rssi){
            this.id = id;
            this.name = name;
            this.mac = mac;
            this.rssi = rssi;
        }
    }
    /**
     * Draws one row per device with a type icon, the raw RSSI number and a signal-strength icon.
     */
    static class Adapter extends ArrayAdapter<DeviceInfo> {
        private final int myResource;
        public Adapter(@NonNull Context context, int resource, @NonNull List<DeviceInfo> objects) {
            super(context, resource, objects);
            myResource = resource;
        }
        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A null item falls back to an empty name and rssi 0, which gives the generic icon and
            // the strongest signal image.
            String name = "";
            int rssi = 0;
            DeviceInfo deviceInfo = getItem(position);
            if(deviceInfo != null){
                name = deviceInfo.name;
                rssi = deviceInfo.rssi;
            }
            // A new row is inflated on every call instead of reusing convertView.
            View view = LayoutInflater.from(getContext()).inflate(myResource,parent,false);
            ImageView iv = view.findViewById(R.id.iv_type);
            if(name == null || name.isEmpty()) {
                iv.setImageResource(R.drawable.ble);
            }else{
                // Names starting with "@" that are 11 characters long, or starting with "BT_" that
                // are 15 long, get the ecble icon; all others get the generic one.
                if((name.startsWith("@") && name.length() == 11) ||
                        (name.startsWith("BT_") && name.length() == 15)) {
                    iv.setImageResource(R.drawable.ecble);
                }else {
                    iv.setImageResource(R.drawable.ble);
                }
            }
            TextView tv1 = view.findViewById(R.id.tv_name);
            tv1.setText(name);
            TextView tv2 = view.findViewById(R.id.tv_rssi);
            tv2.setText(String.format("%d",rssi));
            ImageView iv3 = view.findViewById(R.id.iv_rssi);
            // Buckets run from strongest to weakest: -30 gives s5, -50 gives s4 because it is at
            // least -55, -70 gives s2, and -80 falls through to s1.
            if (rssi >= -41) {
                iv3.setImageResource(R.drawable.s5);
            } else if (rssi >= -55) {
                iv3.setImageResource(R.drawable.s4);
            } else if (rssi >= -65) {
                iv3.setImageResource(R.drawable.s3);
            } else if (rssi >= -75) {
                iv3.setImageResource(R.drawable.s2);
            }else{
                iv3.setImageResource(R.drawable.s1);
            }
            return view;
        }
    }

    /**
     * Layout click handler that only forwards to changeScreenStatu.
     */
    public void changeScreenSwitch(View view){
        changeScreenStatu();
    }

}
