package com.talrevan.RhythmicBox;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the 32x32 LED screen (a device), over Robolectric's Bluetooth shadows. Switched on,
 * it advertises under its name, offers ECBLE's service (a write and a notify characteristic),
 * reassembles the frames the app writes in pieces and keeps each whole frame in {@link #frames},
 * acknowledges every frame with the byte 0x6A and answers the query frame with its status as JSON
 * (MCUMsg's field names, from the public fields below). It can drop the link.
 */
public class LedScreen {
    public String name = "RhyBox-0123456789AB";
    public String mac = "12:34:56:78:9A:BC";
    public int rssi = -50;
    // The status it reports, by MCUMsg's field names.
    public String version = "V1.2.3";
    public int all_programe_number = 3;
    public int used = 45670;
    public int gif_delay_level = 40;
    public int picture_delay_level = 50;
    public int font_delay_level = 60;
    public int dir = 1;
    public String device_name = "0123456789AB";
    /** Every whole frame received, in order (uploads add to it from their worker thread). */
    public final List<byte[]> frames = new CopyOnWriteArrayList<>();

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    /** Switches the screen on: it advertises (the adapter must be on) and accepts a connection. */
    public LedScreen on() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0));
        return this;
    }

    /** Drops the link: the app's callback gets STATE_DISCONNECTED. Does nothing when not connected. */
    public void disconnect() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(mac);
        }
    }

    /** Runs inside the app's connectGatt: offers the service, wraps the app's callback, connects. */
    private void accept(BluetoothGatt g) {
        gatt = g;
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattService service = new BluetoothGattService(ECBLE.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(ECBLE.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(ECBLE.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(ECBLE.CCC_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] piece = c.getValue();
                app.onCharacteristicWrite(g, c, status);
                received(piece);
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(mac));
    }

    /** Adds a written piece; each whole frame is kept, acknowledged and, if a query, answered. */
    private synchronized void received(byte[] piece) {
        pending.write(piece, 0, piece.length);
        Resources res = RuntimeEnvironment.getApplication().getResources();
        byte[] buf = pending.toByteArray();
        while (buf.length >= 5) {
            // A data block gives its length in two bytes (p2, len); other frames in len alone.
            int len = buf[1] == res.getInteger(R.integer.BLE_CMD_H_DATA) ? (buf[3] & 0xFF) << 8 | (buf[4] & 0xFF) : buf[4] & 0xFF;
            if (buf.length < len + 7) {
                break;
            }
            byte[] frame = Arrays.copyOf(buf, len + 7);
            buf = Arrays.copyOfRange(buf, len + 7, buf.length);
            frames.add(frame);
            send(new byte[]{0x6A});
            if (frame[1] == res.getInteger(R.integer.BLE_CMD_H_QUERY_INFO)) {
                send(status().getBytes());
            }
        }
        pending.reset();
        pending.write(buf, 0, buf.length);
    }

    /** The status it answers a query with: JSON text with MCUMsg's field names. */
    public String status() {
        return String.format("{\"version\":\"%s\",\"all_programe_number\":%d,\"used\":%d,\"gif_delay_level\":%d,"
                        + "\"picture_delay_level\":%d,\"font_delay_level\":%d,\"dir\":%d,\"device_name\":\"%s\"}",
                version, all_programe_number, used, gif_delay_level, picture_delay_level, font_delay_level, dir, device_name);
    }

    private void send(byte[] value) {
        notify.setValue(value);
        app.onCharacteristicChanged(gatt, notify, value);
    }
}
