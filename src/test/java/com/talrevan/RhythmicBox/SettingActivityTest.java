/*
 * Opens SettingActivity through MainActivity's gotoSetting and checks its info sheet, the
 * rotation, clear and reset commands, the legal texts and the version label. Status fields are set
 * on the LedScreen before connecting, so the info sheet shows values that came back from the
 * screen's status. Dialog helpers read and click only the latest dialog, and fail if it is no
 * longer showing. One test runs in its own sandbox so that the static status holds no value from a
 * connection.
 */
package com.talrevan.RhythmicBox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/** SettingActivity's jobs, opened from MainActivity's gotoSetting, against the LED screen stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final LedScreen screen = new LedScreen();

    @After
    public void drop() {
        // Disconnects so no link is left over for the next test.
        screen.disconnect();
    }

    /** Connects, opens the settings from the menu and forgets the status query's frame. */
    private SettingActivity open() {
        MainActivity main = Host.connect(screen);
        SettingActivity setting = Host.open(main, main::gotoSetting);
        screen.frames.clear();
        return setting;
    }

    private static Dialog latest() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Failing here keeps text() and click() from reading or pressing a dialog that has closed.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(int id) {
        return ((TextView) latest().findViewById(id)).getText().toString();
    }

    private static void click(int id) {
        latest().findViewById(id).performClick();
    }

    @Test
    public void infoSheetShowsTheScreensStatus() {
        screen.version = "V9.8.7";
        screen.all_programe_number = 12;
        screen.used = 100000;
        // Each speed is shown as 101 minus its level: 30 shows as 71, 45 as 56 and 100 as 1.
        screen.gif_delay_level = 30;
        screen.picture_delay_level = 45;
        screen.font_delay_level = 100;
        // dir counts quarter turns: 3 shows as 3 * 90 = 270°.
        screen.dir = 3;
        screen.device_name = "ABCDEF012345";
        open().showMCUMsg(null);
        assertEquals("固件版本号：V9.8.7", text(R.id.showVersion));
        assertEquals("节目数：12", text(R.id.showProgrameCount));
        // 100000 / 913408 = 10.948%, shown with one decimal.
        assertEquals("存储使用空间：10.9%", text(R.id.showUsed));
        assertEquals("动图速度：71", text(R.id.showGifSpeed));
        assertEquals("图片速度：56", text(R.id.showPictureSpeed));
        assertEquals("字体速度：1", text(R.id.showFontSpeed));
        assertEquals("方向：270°", text(R.id.showDir));
        assertEquals("ID：ABCDEF012345", text(R.id.showDeviceID));
    }

    // mcuMsg is static and other tests' screens set it: another instrumentation set gives this test
    // a sandbox of its own, the fresh state of an app that never got a status.
    @Test
    @Config(instrumentedPackages = "com.talrevan.RhythmicBox.nostatus")
    public void infoWithoutStatusToasts() {
        // Started but not connected, so no status query is ever answered.
        MainActivity main = Host.start(screen);
        SettingActivity setting = Host.open(main, main::gotoSetting);
        assertNull(setting.getMcuMsg());
        setting.showMCUMsg(null);
        assertEquals("请先连接屏幕", ShadowToast.getTextOfLatestToast());
        // Only the toast appears; no dialog has been created at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rotationSendsItsPositionAndTheInfoShowsIt() {
        screen.dir = 0;
        SettingActivity setting = open();
        // Host.pick returns the options offered; 180° is the third of them, index 2.
        assertArrayEquals(new String[]{"0°", "90°", "180°", "270°"}, Host.pick(setting::select_rotate, "180°"));
        assertEquals(1, screen.frames.size());
        byte[] frame = screen.frames.get(0);
        assertEquals(setting.getResources().getInteger(R.integer.BLE_CMD_H_CHANGE_DIR), frame[1]);
        // Byte 2 carries the chosen position, 2 for 180°.
        assertEquals(2, frame[2]);
        setting.showMCUMsg(null);
        // The info sheet shows 180° although screen.dir started at 0.
        assertEquals("方向：180°", text(R.id.showDir));
    }

    @Test
    public void clearAsksThenSendsOnlyOnConfirm() {
        SettingActivity setting = open();
        // Both clear and factory reset follow the same confirm path, with different messages and
        // commands.
        confirm(setting, setting::clear_device, "确定清空节目吗？", R.integer.BLE_CMD_H_CLEAR_DATA);
    }

    @Test
    public void factoryResetAsksThenSendsOnlyOnConfirm() {
        SettingActivity setting = open();
        confirm(setting, setting::factory, "确定恢复出厂设置吗？", R.integer.BLE_CMD_H_FACTORY);
    }

    /** Negative closes custom_dialog and sends nothing; positive sends one frame with the command. */
    private void confirm(SettingActivity setting, Consumer<View> handler, String message, int command) {
        handler.accept(null);
        assertEquals(message, text(R.id.dialog_msg));
        Dialog dialog = latest();
        click(R.id.dialog_button_negative);
        // Cancelling closes the dialog and sends nothing.
        assertFalse(dialog.isShowing());
        assertEquals(0, screen.frames.size());

        // The handler is called again so the positive button is pressed on a freshly opened
        // dialog.
        handler.accept(null);
        click(R.id.dialog_button_positive);
        assertEquals(1, screen.frames.size());
        assertEquals(setting.getResources().getInteger(command), screen.frames.get(0)[1]);
        // A confirmed dialog closes as well.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void legalDialogsShowTheRawTextsAndClose() throws IOException {
        SettingActivity setting = open();
        legal(setting, setting::openUserAgreement, R.string.user_agreement, R.raw.user_agreement);
        legal(setting, setting::openPrivacyPolicy, R.string.privacy_policy, R.raw.privacy_policy);
    }

    private static void legal(SettingActivity setting, Consumer<View> handler, int title, int raw) throws IOException {
        handler.accept(null);
        Dialog dialog = latest();
        assertEquals(setting.getString(title), text(R.id.legal_title));
        try (InputStream in = setting.getResources().openRawResource(raw)) {
            // The raw file is read as UTF-8 and trimmed, so the body must equal the raw text
            // without its leading and trailing whitespace.
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim(), text(R.id.legal_body));
        }
        click(R.id.legal_btn_close);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void versionLabelAndLanguageSheet() throws PackageManager.NameNotFoundException {
        SettingActivity setting = open();
        // The label is built from the package's versionName with the prefix "Version: ".
        String versionName = setting.getPackageManager().getPackageInfo(setting.getPackageName(), 0).versionName;
        assertEquals("Version: " + versionName, ((TextView) setting.findViewById(R.id.version)).getText().toString());
        // The language sheet offers a single option.
        assertArrayEquals(new String[]{"中文"}, Host.pick(setting::select_language, "中文"));
    }
}
