package com.talrevan.RhythmicBox;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import androidx.core.location.LocationManagerCompat;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The app's Bluetooth LE link to the LED screen, on Android's own API. One link at a time: the
 * screen's service has one characteristic the app writes frames to and one it notifies replies
 * on. Callbacks run on the thread Android calls back on; callers post their UI work themselves.
 */
public class ECBLE {
    private static final String TAG = "ECBLE";
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /** Client characteristic configuration: writing ENABLE_NOTIFICATION_VALUE turns notifications on. */
    public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PERMISSION_REQUEST_CODE = 10000;
    private static final int MTU = 247;

    public interface StateCallback { void call(boolean ok, int errCode, String errMsg); }
    public interface DeviceCallback { void call(String id, String name, String mac, int rssi); }
    public interface ValueCallback { void call(String text, String hex); }

    private static StateCallback adapterCallback;
    private static StateCallback connectionCallback;
    private static DeviceCallback deviceCallback;
    private static ValueCallback valueCallback;
    private static BluetoothGatt gatt;
    private static BluetoothGattCharacteristic writeCharacteristic;
    private static volatile boolean connected = false;
    /** The negotiated MTU (23 until the screen agrees to more); a write carries mtu - 3 bytes. */
    private static int mtu = 23;
    /** One write in flight at a time: taken before a write, given back by onCharacteristicWrite. */
    private static final Semaphore writing = new Semaphore(1);

    private static String[] permissions() {
        // From Android 12 scanning and connecting have their own permissions; before, BLE scans need location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private static BluetoothAdapter adapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static void onBluetoothAdapterStateChange(StateCallback callback) {
        adapterCallback = callback;
    }

    /**
     * Asks for the permissions first (the answer comes back through onPermissionsGranted or
     * onPermissionsDenied), then checks the adapter and the location switch (scans find nothing while
     * it is off).
     */
    public static void openBluetoothAdapter(Activity activity) {
        if (!EasyPermissions.hasPermissions(activity, permissions())) {
            EasyPermissions.requestPermissions(activity, "需要蓝牙权限来搜索和连接屏幕", PERMISSION_REQUEST_CODE, permissions());
            return;
        }
        BluetoothAdapter adapter = adapter(activity);
        if (adapter == null || !adapter.isEnabled()) {
            adapterCallback.call(false, 10001, "未打开蓝牙");
            return;
        }
        if (!LocationManagerCompat.isLocationEnabled((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))) {
            adapterCallback.call(false, 10002, "未打开位置开关");
            return;
        }
        adapterCallback.call(true, 0, "");
    }

    public static void onPermissionsGranted(Activity activity, int requestCode, List<String> perms) {
        // Called for a partial grant too: go on only when all of them are granted.
        if (EasyPermissions.hasPermissions(activity, permissions())) {
            openBluetoothAdapter(activity);
        }
    }

    public static void onPermissionsDenied(int requestCode, List<String> perms) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            adapterCallback.call(false, 10004, "未授予蓝牙权限");
        } else {
            adapterCallback.call(false, 10003, "未授予定位权限");
        }
    }

    public static void onBluetoothDeviceFound(DeviceCallback callback) {
        deviceCallback = callback;
    }

    private static final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            deviceCallback.call(device.getAddress(), name == null ? "" : name, device.getAddress(), result.getRssi());
        }
    };

    /** Restarts the scan, so a refresh reports every device again. */
    public static void startBluetoothDevicesDiscovery(Context context) {
        BluetoothLeScanner scanner = adapter(context).getBluetoothLeScanner();
        scanner.stopScan(scanCallback);
        scanner.startScan(scanCallback);
    }

    public static void onBLEConnectionStateChange(StateCallback callback) {
        connectionCallback = callback;
    }

    public static void onBLECharacteristicValueChange(ValueCallback callback) {
        valueCallback = callback;
    }

    public static boolean BLEConnected() {
        return connected;
    }

    /**
     * Connect, discover the services, ask for a larger MTU, turn on the notify characteristic's
     * notifications, and only then report connected.
     */
    private static final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange: " + status + " " + newState);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
                return;
            }
            connected = false;
            g.close();
            connectionCallback.call(false, status, "连接断开");
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            if (service == null) {
                Log.e(TAG, "onServicesDiscovered: no service " + SERVICE_UUID);
                g.disconnect();
                return;
            }
            writeCharacteristic = service.getCharacteristic(WRITE_UUID);
            g.requestMtu(MTU);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtu = newMtu;
            }
            BluetoothGattCharacteristic notify = g.getService(SERVICE_UUID).getCharacteristic(NOTIFY_UUID);
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CCC_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            connected = true;
            connectionCallback.call(true, 0, "");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            writing.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            StringBuilder hex = new StringBuilder();
            for (byte b : value) {
                hex.append(String.format("%02X", b));
            }
            if (valueCallback != null) {
                valueCallback.call(new String(value), hex.toString());
            }
        }
    };

    public static void createBLEConnection(Context context, String id) {
        if (gatt != null) {
            gatt.close();
        }
        connected = false;
        gatt = adapter(context).getRemoteDevice(id).connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /** Writes one frame in pieces of mtu - 3 bytes, each after the last one's write completed. */
    public static synchronized void easySendData(byte[] data) {
        if (!connected) {
            Log.e(TAG, "easySendData: not connected");
            return;
        }
        for (int i = 0; i < data.length; i += mtu - 3) {
            try {
                writing.tryAcquire(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            writeCharacteristic.setValue(Arrays.copyOfRange(data, i, Math.min(data.length, i + mtu - 3)));
            gatt.writeCharacteristic(writeCharacteristic);
        }
    }
}
