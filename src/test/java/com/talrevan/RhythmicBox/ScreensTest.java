/*
 * Opens the DIY, Rhythm and Clock screens from a connected MainActivity and checks the bytes of
 * the first frame each one sends to a LedScreen. DIY touches are turned into cell coordinates on a
 * centred 32x32 grid of 20 px cells, and the test renders the grid into a bitmap to check what was
 * painted. Rhythm and Clock choose options through Host.pick and a colour through pickColourMode,
 * then compare frame bytes as one slice. cmd() reads command numbers through the main field, so
 * every test must assign main before using it.
 */
package com.talrevan.RhythmicBox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.function.Consumer;

/** DIY, Rhythm and Clock screens against the LED screen stand-in: the frames each sends. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final LedScreen screen = new LedScreen();
    /**
     * Set by each test before cmd() is called, since cmd reads resources through it.
     */
    private MainActivity main;

    @After
    public void drop() {
        screen.disconnect();
    }

    // Wide enough that the 32x32 cells of 20 px leave a margin on either side of the grid.
    @Test
    @Config(qualifiers = "w800dp-h1200dp")
    public void diyDrawsTouchedCellsInTheChosenColourAndClearRestarts() {
        main = Host.connect(screen);
        DIYActivity diy = Host.open(main, main::gotoDIY);
        // Frame 0 is the menu's status query, so the draw-mode start is frame 1.
        assertEquals(cmd(R.integer.BLE_CMD_H_DRAW_MODE_START), screen.frames.get(1)[1]);
        View grid = ((ViewGroup) diy.findViewById(R.id.main)).getChildAt(2);
        // 32 cells of 20 px span 640 px, centred; at 800 dp wide this leaves a margin on each
        // side.
        int left = (grid.getWidth() - 640) / 2;
        int top = (grid.getHeight() - 640) / 2;
        // The centre of column 5 and row 7: 5 * 20 + 10 px from the grid's left and 7 * 20 + 10 px
        // from its top.
        int cx = left + 5 * 20 + 10;
        int cy = top + 7 * 20 + 10;
        diy.select_color(null);
        // Opening the sheet hands the grid the stored colour, white at first, opaque.
        Host.touch(grid, cx, cy);
        assertEquals(Color.WHITE, draw(grid).getPixel(cx, cy));
        // Host.touchColour picks a colour on the open sheet and returns it; idling lets the choice
        // reach the grid before frames are cleared.
        int colour = Host.touchColour();
        Host.idle(100);
        screen.frames.clear();
        Host.touch(grid, cx, cy);
        // Bytes 1 to 9 are compared as a whole: the command, fixed bytes that include the touched
        // cell's column 5 and row 7, then the colour's red, green and blue.
        byte[] pixel = {(byte) cmd(R.integer.BLE_CMD_H_DRAW_PIXEL), 0, 0, 5, 5, 7,
                (byte) Color.red(colour), (byte) Color.green(colour), (byte) Color.blue(colour)};
        assertArrayEquals(pixel, Arrays.copyOfRange(screen.frames.get(0), 1, 10));
        Bitmap drawn = draw(grid);
        assertEquals(colour, drawn.getPixel(cx, cy));
        // The next cell to the right stays black, so a touch paints a single cell.
        assertEquals(Color.BLACK, drawn.getPixel(cx + 20, cy));
        // Touches left and right of the cells paint nothing.
        Host.touch(grid, left - 5, cy);
        Host.touch(grid, left + 640 + 5, cy);
        assertTrue(drawn.sameAs(draw(grid)));

        screen.frames.clear();
        // Clearing finishes the activity and starts it again with an identical intent, and the new
        // instance sends the draw-mode start again.
        diy.clearDIY(null);
        assertTrue(diy.isFinishing());
        Intent again = shadowOf(diy).getNextStartedActivity();
        assertTrue(diy.getIntent().filterEquals(again));
        DIYActivity fresh = Robolectric.buildActivity(DIYActivity.class, again).setup().get();
        assertEquals(cmd(R.integer.BLE_CMD_H_DRAW_MODE_START), screen.frames.get(0)[1]);
        Host.idle(100);
        View cleared = ((ViewGroup) fresh.findViewById(R.id.main)).getChildAt(2);
        // The restarted grid is black where the old one was painted.
        assertEquals(Color.BLACK, draw(cleared).getPixel(cx, cy));
    }

    @Test
    public void rhythmSendsTheChosenEffectWidthAndColour() {
        main = Host.connect(screen);
        RhythmActivity rhythm = Host.open(main, main::gotoLD);
        Host.pick(rhythm::selsectEff, "点符跳动");
        assertEquals("点符跳动", Host.text(rhythm, R.id.showStyle));
        Host.pick(rhythm::selsectWidth, "4");
        assertEquals("4", Host.text(rhythm, R.id.showWidth));
        int colour = pickColourMode(rhythm, rhythm::selecColor);
        screen.frames.clear();
        rhythm.startFreq(null);
        // Bytes 1 to 10 are compared as a whole: the command, fixed bytes, the picked colour's
        // RGB, then two fixed bytes.
        byte[] freq = {(byte) cmd(R.integer.BLE_CMD_H_DRAW_FREQ), 0, 0, 6, 1,
                (byte) Color.red(colour), (byte) Color.green(colour), (byte) Color.blue(colour), 2, 2};
        assertArrayEquals(freq, Arrays.copyOfRange(screen.frames.get(0), 1, 11));
    }

    @Test
    public void clockSendsThePhonesTimeWithTheChosenStyleAndColour() {
        main = Host.connect(screen);
        ClockActivity clock = Host.open(main, main::gotoTime);
        Host.pick(clock::selectStyle, "样式2");
        assertEquals("样式2", Host.text(clock, R.id.showStyle));
        int colour = pickColourMode(clock, clock::selecColor);
        screen.frames.clear();
        Calendar now = Calendar.getInstance();
        // Dropping the milliseconds matches the whole seconds the frame carries, so the sent time
        // cannot fall below now.
        now.set(Calendar.MILLISECOND, 0);
        clock.startTime(null);
        byte[] f = screen.frames.get(0);
        assertEquals(cmd(R.integer.BLE_CMD_H_TIME), f[1]);
        // Byte 4 is fixed at 11 for the clock frame.
        assertEquals(11, f[4]);
        Calendar sent = Calendar.getInstance();
        sent.clear();
        // The year byte counts from 1900, and the month is sent from 1 while Calendar counts from
        // 0, so 1 is subtracted.
        sent.set((f[5] & 0xFF) + 1900, f[6] - 1, f[7], f[8], f[9], f[10]);
        // The clock may tick between the test's reading and the screen's.
        long late = sent.getTimeInMillis() - now.getTimeInMillis();
        assertTrue("sent " + sent.getTime() + " read " + now.getTime(), late >= 0 && late <= 2000);
        byte[] choice = {1, 1, (byte) Color.red(colour), (byte) Color.green(colour), (byte) Color.blue(colour)};
        // Bytes 11 to 15 carry two fixed bytes and the colour's RGB.
        assertArrayEquals(choice, Arrays.copyOfRange(f, 11, 16));
    }

    /**
     * Every colour mode but 单色 shows its name and opens nothing; 单色 opens the colour sheet,
     * where a touch picks the colour returned.
     */
    private static int pickColourMode(Activity activity, Consumer<View> button) {
        String[] modes = {"随机", "彩色1", "彩色2", "彩色3", "彩色4", "彩色5", "彩色6"};
        for (String mode : modes) {
            Host.pick(button, mode);
            // None of these modes may leave a dialog showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(mode, Host.text(activity, R.id.showColor));
        }
        Host.pick(button, "单色");
        int colour = Host.touchColour();
        // The single-colour mode leaves showColor empty, since the colour itself was chosen on the
        // sheet.
        assertEquals("", Host.text(activity, R.id.showColor));
        return colour;
    }

    private int cmd(int id) {
        return main.getResources().getInteger(id);
    }

    private static Bitmap draw(View view) {
        // view.draw renders the grid into an ARGB bitmap so single pixels can be read.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
