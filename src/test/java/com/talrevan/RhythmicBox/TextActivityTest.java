/*
 * Drives TextActivity against an LedScreen and checks the frames it records. A typed string is
 * rendered with WordManager and compared dot by dot with the uploaded data blocks for each effect.
 * The not-connected path should only toast. The speed sheet's slider should map to the screen's
 * font_delay_level. Each test connects or starts through Host, then opens TextActivity from
 * MainActivity.
 */
package com.talrevan.RhythmicBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.SeekBar;

import com.ralterix.freetype.word.WordManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** TextActivity's jobs against the LED screen stand-in: send typed text, font speed, not connected. */
@RunWith(RobolectricTestRunner.class)
public class TextActivityTest {
    private final LedScreen screen = new LedScreen();

    /**
     * Drops any link after each test; when nothing connected, LedScreen.disconnect does nothing.
     */
    @After
    public void drop() {
        screen.disconnect();
    }

    @Test
    public void sendsTypedTextInTheChosenColourWithEachEffect() {
        MainActivity main = Host.connect(screen);
        TextActivity text = Host.open(main, main::gotoText);
        String typed = "Ab中文";
        ((EditText) text.findViewById(R.id.editext)).setText(typed);
        Host.pick(text::selsect_font_size, "16");
        assertEquals("16", Host.text(text, R.id.select_size));
        Host.pick(text::selsect_font_type, "楷体");
        assertEquals("楷体", Host.text(text, R.id.select_type));
        text.select_color(null);
        assertEquals(Color.WHITE, ((ColorDrawable) text.findViewById(R.id.showColor).getBackground()).getColor());
        // The alpha byte is masked off because each dot is compared as a 24-bit RGB value built
        // from three frame bytes.
        int colour = Host.touchColour() & 0xFFFFFF;
        String[] effects = {"固定", "左移", "右移"};
        for (int e = 0; e < effects.length; e++) {
            Host.pick(text::selsect_eff, effects[e]);
            assertEquals(effects[e], Host.text(text, R.id.select_eff));
            // 右移 renders the text reversed.
            byte[][] dots = WordManager.getInstance().stringToLattice(
                    e == 2 ? new StringBuilder(typed).reverse().toString() : typed, 32, 0);
            int columns = dots[0].length;
            // Each 32-column screen is 32×32 dots of 3 bytes, 3072 bytes, split into 384-byte
            // blocks: 64 columns round to 2 screens, giving 3072·2/384 = 16 blocks.
            int blocks = 3072 * ((columns + 31) / 32) / 384;
            screen.frames.clear();
            text.sendFontData2MCU(null);
            // An upload is one clear frame, one start frame, the data blocks and one complete
            // frame, hence blocks + 3.
            Host.waitFor(() -> screen.frames.size() == blocks + 3);
            List<byte[]> f = screen.frames;
            assertEquals(cmd(text, R.integer.BLE_CMD_H_CLEAR_PROGRAME_BEFORE), f.get(0)[1]);
            assertEquals(cmd(text, R.integer.BLE_CMD_H_START_DATA), f.get(1)[1]);
            boolean inked = false;
            // Column by column, top to bottom: a glyph's dot in the colour, every other dot 0.
            for (int j = 0; j < blocks * 128 / 32; j++) {
                for (int i = 0; i < 32; i++) {
                    // Dots are laid out column-major: dot (i, j) starts at byte (j·32+i)·3 of the
                    // upload, and its payload starts 5 bytes into the block.
                    int at = (j * 32 + i) * 3;
                    byte[] block = f.get(2 + at / 384);
                    assertEquals(cmd(text, R.integer.BLE_CMD_H_DATA), block[1]);
                    int k = 5 + at % 384;
                    int rgb = (block[k] & 0xFF) << 16 | (block[k + 1] & 0xFF) << 8 | block[k + 2] & 0xFF;
                    assertEquals(j < columns && dots[i][j] == 1 ? colour : 0, rgb);
                    // Checked only in the first block, so an upload of all-zero blocks cannot
                    // pass.
                    inked |= at < 384 && rgb != 0;
                }
            }
            assertTrue("first block all zero", inked);
            byte[] complete = f.get(blocks + 2);
            assertEquals(cmd(text, R.integer.BLE_CMD_H_DATA_COMPLETE), complete[1]);
            // The complete frame carries the effect index plus 2: 固定 2, 左移 3, 右移 4.
            assertEquals(2 + e, complete[2]);
        }
    }

    @Test
    public void notConnectedToastsAndSendsNothing() {
        // Started without connecting, so the send must hit the not-connected branch.
        MainActivity main = Host.start(screen);
        TextActivity text = Host.open(main, main::gotoText);
        ((EditText) text.findViewById(R.id.editext)).setText("Ab中文");
        text.sendFontData2MCU(null);
        Host.idle(100);
        assertEquals("未连接屏幕，请先连接", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.frames.isEmpty());
    }

    @Test
    public void speedSliderStartsAtTheStatusAndSendsEachChange() {
        MainActivity main = Host.connect(screen);
        TextActivity text = Host.open(main, main::gotoText);
        SeekBar bar = speedSheet(text);
        // The slider is the inverse of the level: with font_delay_level 60 it opens at 41.
        assertEquals(101 - screen.font_delay_level, bar.getProgress());
        screen.frames.clear();
        bar.setProgress(70);
        assertEquals(1, screen.frames.size());
        assertEquals(cmd(text, R.integer.BLE_CMD_H_FONT_SPEED), screen.frames.get(0)[1]);
        // Progress 70 is sent as 101 − 70 = 31.
        assertEquals(31, screen.frames.get(0)[2]);
        // The change is kept in the status: the sheet opens on it again.
        assertEquals(70, speedSheet(text).getProgress());
        // Progress 0 is held at 1, so the slowest speed sent is 100.
        bar = speedSheet(text);
        bar.setProgress(0);
        // Progress 0 is held at 1, so the frame sent carries 101 − 1 = 100.
        assertEquals(1, bar.getProgress());
        assertEquals(100, screen.frames.get(screen.frames.size() - 1)[2]);
    }

    /**
     * Opens a fresh sheet on each call and takes its slider, so a reopened sheet shows the value
     * the status now holds.
     */
    private static SeekBar speedSheet(TextActivity text) {
        text.selsect_speed(null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        return sheet.findViewById(R.id.mySeekBar);
    }

    /**
     * Command bytes come from the integer resources, so the asserts follow whatever values those
     * resources hold.
     */
    private static int cmd(TextActivity text, int id) {
        return text.getResources().getInteger(id);
    }
}
