package com.talrevan.RhythmicBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Plays the host's part for the screens' tests: the phone's Bluetooth and permissions, the user
 * pulling the device list and tapping the LED screen stand-in, and the looper between. ECBLE's
 * link is static and outlives a test: end each test that connected with screen.disconnect().
 */
public class Host {
    /** Grants the Bluetooth permissions, switches the adapter on and the screen on, starts MainActivity. */
    public static MainActivity start(LedScreen screen) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        screen.on();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** start, then pulls the list, taps the screen in it and waits until connected. */
    public static MainActivity connect(LedScreen screen) {
        MainActivity main = start(screen);
        pull(main);
        tap(main, screen.name);
        waitFor(ECBLE::BLEConnected);
        return main;
    }

    /** Pulls the device list down and idles until the list shows what was found. */
    public static void pull(MainActivity main) {
        // A drag does start the refresh here, but its listener is called at the end of the spinner's
        // view animation, which Robolectric never finishes: call it as that end would.
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_layout);
        swipe.setRefreshing(true);
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle(1500);
    }

    /** Taps the list's row showing this name (the list must show it). */
    public static void tap(MainActivity main, String name) {
        ListView list = main.findViewById(R.id.list_view);
        for (int i = 0; i < list.getCount(); i++) {
            if (((MainActivity.DeviceInfo) list.getItemAtPosition(i)).name.equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("not listed: " + name);
    }

    /** Calls a menu handler (e.g. main::gotoText) and starts the activity it asked for. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(MainActivity main, Consumer<View> handler) {
        handler.accept(null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper's work due within the next ms milliseconds. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper in small steps until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Taps the button's handler, picks the item in the list sheet it shows (which must close); returns the sheet's items. */
    public static String[] pick(Consumer<View> button, String item) {
        button.accept(null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        ListView list = sheet.findViewById(R.id.list_view);
        String[] items = new String[list.getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = (String) list.getItemAtPosition(i);
        }
        int i = Arrays.asList(items).indexOf(item);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        assertFalse(sheet.isShowing());
        return items;
    }

    /** Touches the open colour sheet's picker and returns the colour its R, G, B fields then show. */
    public static int touchColour() {
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        idle(100);
        View picker = sheet.findViewById(R.id.text_color_select);
        touch(picker, picker.getWidth() / 12f, picker.getHeight() / 4f);
        int[] rgb = new int[3];
        int[] ids = {R.id.red_color, R.id.green_color, R.id.blue_color};
        for (int i = 0; i < 3; i++) {
            rgb[i] = Integer.parseInt(((EditText) sheet.findViewById(ids[i])).getText().toString());
        }
        return Color.rgb(rgb[0], rgb[1], rgb[2]);
    }

    /** A pager's page: FragmentPagerAdapter tags it by the pager's id and position. */
    /** A finger put down on the view at (x, y). */
    public static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static View page(FragmentActivity activity, int pager, int position) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":" + position).getView();
    }

    /** Answers the permission request as the system would; returns the picker opened, if any. */
    public static Intent answer(Activity activity, String permission, int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, asked.requestedPermissions[0]);
        shadowOf(activity).clearNextStartedActivities(); // the permission dialog, and older ones
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result});
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        return picker == null ? null : picker.intent;
    }

    /** Calls the send handler; after data complete of that kind, returns the data blocks' payloads, concatenated. */
    public static byte[] send(LedScreen screen, Consumer<View> handler, int kind) {
        handler.accept(null);
        Resources res = RuntimeEnvironment.getApplication().getResources();
        waitFor(() -> last(screen)[1] == res.getInteger(R.integer.BLE_CMD_H_DATA_COMPLETE));
        assertEquals(res.getInteger(kind), last(screen)[2]);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] frame : screen.frames) {
            if (frame[1] == res.getInteger(R.integer.BLE_CMD_H_DATA)) {
                data.write(frame, 5, 384);
            }
        }
        return data.toByteArray();
    }

    /** The last frame the screen received (zeros if none). */
    public static byte[] last(LedScreen screen) {
        return screen.frames.isEmpty() ? new byte[3] : screen.frames.get(screen.frames.size() - 1);
    }

    /** Frame f's colour at (x, y). */
    public interface Pixel {
        int at(int f, int x, int y);
    }

    /** What the screen takes: 3072 bytes a 32x32 frame, column by column, R G B. */
    public static byte[] rgb(int frames, Pixel pixel) {
        byte[] out = new byte[frames * 3072];
        for (int i = 0; i < out.length; i += 3) {
            int xy = i % 3072 / 3, c = pixel.at(i / 3072, xy / 32, xy % 32);
            out[i] = (byte) Color.red(c);
            out[i + 1] = (byte) Color.green(c);
            out[i + 2] = (byte) Color.blue(c);
        }
        return out;
    }
}
