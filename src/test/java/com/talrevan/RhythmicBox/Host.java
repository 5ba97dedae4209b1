package com.talrevan.RhythmicBox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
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
}
