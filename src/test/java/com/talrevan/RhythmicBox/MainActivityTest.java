/*
 * Drives MainActivity under Robolectric against a LedScreen and checks both what reaches the
 * screen and what the user sees. Each test builds its activity through Host (start, connect, pull,
 * tap, idle, waitFor), then reads the LedScreen's recorded frames, the latest dialog or toast, and
 * the intents the activity started. Byte 1 of a frame is the command, compared with the value of
 * an R.integer resource, so the tests need no fixed command numbers. The shared screen is
 * disconnected after each test so a link cannot leak into the next one. Alerts are read with
 * alertMessage and answered with pressOk.
 */
package com.talrevan.RhythmicBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/** MainActivity's jobs against the LED screen stand-in: find, connect, switch on/off, status, and the error paths. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One screen per test instance; fields such as rssi, used and frames are set or read directly
     * by the tests.
     */
    private final LedScreen screen = new LedScreen();

    @After
    public void drop() {
        screen.disconnect();
    }

    @Test
    public void listsOnlyScreensWithIconAndSignalBars() {
        // Two signal strengths give two bar icons: -40 gives s5 and -80 gives s1.
        screen.rssi = -40;
        LedScreen far = new LedScreen();
        far.name = "RhyBox-FFFFFFFFFFFF";
        far.mac = "12:34:56:78:9A:BD";
        far.rssi = -80;
        // A third device whose name differs from the screens' pattern; the count of 2 below shows
        // it is left out of the list.
        LedScreen other = new LedScreen();
        other.name = "Headphones-01234567";
        other.mac = "12:34:56:78:9A:BE";
        // The extra devices are switched on only after the activity has started, so they appear
        // only once Host.pull has run.
        MainActivity main = Host.start(screen);
        far.on();
        other.on();
        Host.pull(main);

        ListView list = main.findViewById(R.id.list_view);
        assertEquals(2, list.getCount());
        assertRow(list, screen.name, "-40", R.drawable.s5);
        assertRow(list, far.name, "-80", R.drawable.s1);

        // A destroyed screen copies the list no more.
        MainActivity gone = Robolectric.buildActivity(MainActivity.class).setup().destroy().get();
        // An entry added to the source list after destroy must not reach deviceListDataShow, even
        // after a second of idling.
        gone.deviceListData.add(new MainActivity.DeviceInfo(screen.mac, screen.name, screen.mac, -40));
        Host.idle(1000);
        assertTrue(gone.deviceListDataShow.isEmpty());
    }

    private static void assertRow(ListView list, String name, String rssi, int bars) {
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built afresh from the adapter, so no layout pass is needed before its
            // views are read.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().equals(name)) {
                assertEquals(rssi, ((TextView) row.findViewById(R.id.tv_rssi)).getText().toString());
                // A screen's name is neither "@" + 10 nor "BT_" + 12 characters: the plain ble icon.
                assertEquals(R.drawable.ble, resId(row, R.id.iv_type));
                assertEquals(bars, resId(row, R.id.iv_rssi));
                return;
            }
        }
        // Reaching here means no row carried the name, which is reported rather than passing
        // silently.
        throw new AssertionError("not listed: " + name);
    }

    private static int resId(View row, int id) {
        // getCreatedFromResId gives the drawable resource the ImageView was loaded from, so icons
        // are compared by id rather than by pixels.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void connectsThenAlertsWhenTheLinkDrops() {
        MainActivity main = Host.start(screen);
        DrawerLayout drawer = main.findViewById(R.id.home_id);
        // select_device(null) opens the drawer, and the slide must be stepped before isDrawerOpen
        // reports it.
        main.select_device(null);
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        Host.pull(main);

        Host.tap(main, screen.name);
        // The connect dialog must show while the link is pending and close once ECBLE reports the
        // connection.
        ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());
        Host.waitFor(ECBLE::BLEConnected);
        assertFalse(connecting.isShowing());
        assertEquals("连接成功！", ShadowToast.getTextOfLatestToast());
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        // Dropping the link from the screen's side must clear ECBLE's connected state and raise
        // the disconnect alert within 100 ms.
        screen.disconnect();
        Host.idle(100);
        assertFalse(ECBLE.BLEConnected());
        assertEquals("屏幕已断开连接", alertMessage());
    }

    /** Robolectric draws no frames: step the drawer's slide as drawing would (computeScroll). */
    private static void slide(DrawerLayout drawer) {
        // Fifty steps of 16 ms give about 800 ms of slide time, enough for the drawer to settle
        // open or shut.
        for (int i = 0; i < 50; i++) {
            drawer.computeScroll();
            Host.idle(16);
        }
    }

    @Test
    public void switchSendsAWellFormedScreenFrame() {
        MainActivity main = Host.connect(screen);
        // One switch press must produce exactly one frame.
        main.changeScreenSwitch(null);
        assertEquals(1, screen.frames.size());
        byte[] frame = screen.frames.get(0);
        // A frame here is 7 bytes: 0x5A at index 0, the command at 1, then bytes up to the
        // checksum at 5 and 0xA5 at 6.
        assertEquals(7, frame.length);
        assertEquals(0x5A, frame[0] & 0xFF);
        assertEquals(main.getResources().getInteger(R.integer.BLE_CMD_H_CHANGE_SCREEN), frame[1]);
        // The checksum is the byte-wrapped sum of bytes 0 to 4; for example 0x5A + 0x10 + 1 + 0 +
        // 0 = 0x6B.
        assertEquals((byte) (frame[0] + frame[1] + frame[2] + frame[3] + frame[4]), frame[5]);
        assertEquals(0xA5, frame[6] & 0xFF);
    }

    @Test
    public void everyMenuButtonQueriesTheStatusFirst() {
        MainActivity main = Host.connect(screen);
        // LinkedHashMap keeps the buttons in this order, and a null value marks the programme-list
        // button, which starts no activity.
        Map<Consumer<View>, Class<?>> menu = new LinkedHashMap<>();
        menu.put(main::gotoGraphics, PictureActivity.class);
        menu.put(main::gotoText, TextActivity.class);
        menu.put(main::gotoDIY, DIYActivity.class);
        menu.put(main::gotoLD, RhythmActivity.class);
        menu.put(main::gotoGIF, GIFActivity.class);
        menu.put(main::gotoTime, ClockActivity.class);
        menu.put(main::gotoSetting, SettingActivity.class);
        menu.put(main::gotoProgrameList, null);
        int query = main.getResources().getInteger(R.integer.BLE_CMD_H_QUERY_INFO);
        for (Map.Entry<Consumer<View>, Class<?>> button : menu.entrySet()) {
            // Raising used by 1000 each round gives every round a different status, so a status
            // left over from the previous button cannot pass the comparison.
            screen.used += 1000;
            screen.frames.clear();
            button.getKey().accept(null);
            assertEquals(1, screen.frames.size());
            assertEquals(query, screen.frames.get(0)[1]);
            // Every field of the screen's status, by MCUMsg's names, is what getMcuMsg() holds.
            assertEquals(JsonParser.parseString(screen.status()), new Gson().toJsonTree(main.getMcuMsg()));
            // getNextStartedActivity consumes the intent, so each round sees only the activity its
            // own button started.
            Intent started = shadowOf(main).getNextStartedActivity();
            if (button.getValue() == null) {
                assertNull(started);
            } else {
                assertEquals(button.getValue().getName(), started.getComponent().getClassName());
            }
        }
    }

    @Test
    public void eachAcknowledgeReleasesTheUploadsNextStep() {
        MainActivity main = Host.connect(screen);
        byte[] data = new byte[500];
        Arrays.fill(data, (byte) 7);
        main.startSendPictureTasks(main, data);
        // Waiting for the fifth frame lets each step go out only after the screen has acknowledged
        // the one before it.
        Host.waitFor(() -> screen.frames.size() == 5);
        // With 500 bytes the upload takes two DATA frames between the start and the completion.
        int[] commands = {R.integer.BLE_CMD_H_CLEAR_PROGRAME_BEFORE, R.integer.BLE_CMD_H_START_DATA,
                R.integer.BLE_CMD_H_DATA, R.integer.BLE_CMD_H_DATA, R.integer.BLE_CMD_H_DATA_COMPLETE};
        for (int i = 0; i < commands.length; i++) {
            assertEquals(main.getResources().getInteger(commands[i]), screen.frames.get(i)[1]);
        }
        // The blocks went out in MTU-sized pieces and came back whole: 391 bytes each.
        assertEquals(391, screen.frames.get(3).length);
        // The second block holds the last 500 - 384 = 116 bytes at indices 5 to 120, so index 120
        // is still 7 and index 121, past the data, is 0.
        assertEquals(7, screen.frames.get(3)[5 + 500 - 384 - 1]);
        assertEquals(0, screen.frames.get(3)[5 + 500 - 384]);
    }

    @Test
    public void bluetoothOrLocationOffAlertsAndOpensItsSettings() {
        MainActivity main = Host.start(screen);
        // Bluetooth is checked first; location is switched off only after Bluetooth is back on, so
        // each alert is tested on its own.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Host.pull(main);
        assertTrue(alertMessage().endsWith("未打开蓝牙"));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, pressOk(main).getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main.getSystemService(LocationManager.class)).setLocationEnabled(false);
        Host.pull(main);
        assertTrue(alertMessage().endsWith("未打开位置开关"));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, pressOk(main).getAction());
    }

    @Test
    public void refusedPermissionAlertsAndGrantedOneFinds() {
        MainActivity main = Host.start(screen);
        String[] bluetooth = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        // Denying both Bluetooth runtime permissions makes the next pull ask for exactly these
        // two.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(bluetooth);
        Host.pull(main);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(bluetooth), Arrays.asList(asked.requestedPermissions));
        int denied = PackageManager.PERMISSION_DENIED;
        // The result is delivered by hand, with the request code the activity used, because
        // Robolectric shows no permission prompt.
        main.onRequestPermissionsResult(asked.requestCode, bluetooth, new int[]{denied, denied});
        Host.idle(100);
        assertTrue(alertMessage().endsWith("未授予蓝牙权限"));
        // 10004 opens EasyPermissions' app settings dialog.
        assertTrue(pressOk(main).getComponent().getClassName().endsWith("AppSettingsDialogHolderActivity"));

        // A fresh pull asks again, and this time the grant leads to a scan that lists the one
        // screen.
        Host.pull(main);
        asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(bluetooth);
        int granted = PackageManager.PERMISSION_GRANTED;
        main.onRequestPermissionsResult(asked.requestCode, bluetooth, new int[]{granted, granted});
        Host.idle(500);
        assertEquals(1, ((ListView) main.findViewById(R.id.list_view)).getCount());
    }

    private static String alertMessage() {
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails if the latest dialog has already closed, so the message read is always from a
        // visible alert.
        assertTrue(alert.isShowing());
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses the alert's OK (its callback runs on a thread that posts back) and returns what it started. */
    private static Intent pressOk(MainActivity main) {
        // Clearing first keeps an intent left over from earlier steps from satisfying the wait
        // below.
        shadowOf(main).clearNextStartedActivities();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }
}
