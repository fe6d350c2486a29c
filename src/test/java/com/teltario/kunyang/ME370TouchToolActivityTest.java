/*
 * Drives ME370TouchToolActivity under Robolectric, checking its screen, the calibration run
 * started by a click or by a USB unplug broadcast, the device information line and the firmware
 * update flow. Each test gets a freshly set-up activity from launch, and time moves only when
 * advance idles the main looper, so the countdowns are stepped one second at a time. Firmware
 * updates run on a separate thread, so finishUpdate mixes real sleeps with looper idling until the
 * activity posts its end. Dialogs are read back through the Robolectric dialog shadows.
 */
package com.teltario.kunyang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Runs inside stubs/tablet (the tablet's files) with the stand-in controller library loaded. */
@RunWith(RobolectricTestRunner.class)
public class ME370TouchToolActivityTest {
	private static final String USB_STATE = "android.hardware.usb.action.USB_STATE";
	/**
	 * Written directly by writeProjectId; the device information test changes what this file holds
	 * and then puts it back.
	 */
	private static final String PROJECT_ID = "/sys/devices/platform/cardhu_misc/cardhu_projectid";

	/**
	 * A fresh directory for each test, holding the firmware image files; the rule removes it
	 * afterwards.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private ME370TouchToolActivity activity;

	@Before
	public void launch() {
		// setup() takes the activity through create, start, resume and visible, so its views and
		// its USB receiver exist before any test body runs.
		activity = Robolectric.buildActivity(ME370TouchToolActivity.class).setup().get();
	}

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * Moves the main looper's clock forward and runs every task due by then; advance(0) runs only
	 * what is already due, such as work posted by a click.
	 */
	private void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void launchShowsMainScreenWithOverlayHiddenAndUsbReceiver() {
		for (int id : new int[] {R.id.tv1, R.id.button1, R.id.button_infor, R.id.device_infor,
				R.id.editText1, R.id.radioButton1, R.id.radioButton2, R.id.button2}) {
			assertEquals(View.VISIBLE, view(id).getVisibility());
		}
		assertTrue(view(R.id.radiogroup) instanceof RadioGroup);
		assertEquals(activity.getString(R.string.Calibrate), text(R.id.button1));
		assertEquals(activity.getString(R.string.input_file_name),
				((EditText) view(R.id.editText1)).getHint().toString());
		assertEquals(View.GONE, view(R.id.background).getVisibility());
		// Matching on a bare USB_STATE intent shows that a receiver was registered for that
		// action.
		assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(USB_STATE)));
	}

	/** Overlay and countdowns, SystemUI killed, calibration commands run, then the hello text. */
	@Test
	public void calibrateCountsDownKillsSystemUiAndFinishes() throws Exception {
		// A real sleeping process whose pid is listed as com.android.systemui, so the test can see
		// whether the activity kills that pid; finally destroys it if the test fails first.
		Process systemUi = new ProcessBuilder("sleep", "60").start();
		try {
			RunningAppProcessInfo info = new RunningAppProcessInfo(
					"com.android.systemui", (int) systemUi.pid(), null);
			shadowOf(activity.getSystemService(ActivityManager.class))
					.setProcesses(Collections.singletonList(info));

			view(R.id.button1).performClick();
			advance(0);
			assertEquals(View.VISIBLE, view(R.id.background).getVisibility());
			assertFalse(view(R.id.button1).isEnabled());
			assertEquals("Please don't touch secreen!", text(R.id.count_down));
			// Each one-second step shows the next number, from 5 down to 1; only the sixth second
			// ends this countdown, so SystemUI must still be alive after the loop.
			for (int s = 5; s >= 1; s--) {
				advance(1000);
				assertEquals("Wait condown to start calibrate: " + s, text(R.id.count_down));
			}
			assertTrue(systemUi.isAlive());
			// At the sixth second the message clears and the pid is killed; waitFor uses real time
			// because the kill acts on a host process, not on the looper.
			advance(1000);
			assertEquals("", text(R.id.count_down));
			assertTrue("SystemUI killed", systemUi.waitFor(10, TimeUnit.SECONDS));
			// A second five-step countdown runs in tv1, and one more second brings back the hello
			// text, about twelve virtual seconds after the click.
			for (int s = 5; s >= 1; s--) {
				advance(1000);
				assertEquals("Wait until time condown: " + s, text(R.id.tv1));
			}
			advance(1000);
			assertEquals(activity.getString(R.string.hello), text(R.id.tv1));
			assertTrue(view(R.id.button1).isEnabled());
			// 0xff00ff00 is opaque green in ARGB.
			assertEquals(0xff00ff00, ((ColorDrawable) view(R.id.button1).getBackground()).getColor());
			assertEquals(View.GONE, view(R.id.background).getVisibility());
		} finally {
			systemUi.destroy();
		}
	}

	@Test
	public void usbUnplugStartsCalibrationAndPlugDoesNot() {
		activity.sendBroadcast(new Intent(USB_STATE).putExtra("connected", true));
		// Two seconds with connected true leave the overlay hidden and the button enabled, so
		// plugging in starts nothing.
		advance(2000);
		assertEquals(View.GONE, view(R.id.background).getVisibility());
		assertTrue(view(R.id.button1).isEnabled());

		activity.sendBroadcast(new Intent(USB_STATE).putExtra("connected", false));
		// Unplugging starts the same sequence as the Calibrate click, already visible at
		// advance(0).
		advance(0);
		assertEquals(View.VISIBLE, view(R.id.background).getVisibility());
		assertFalse(view(R.id.button1).isEnabled());
		assertEquals("Please don't touch secreen!", text(R.id.count_down));
	}

	@Test
	public void deviceInformationNamesModelOrUnknownDevice() throws Exception {
		view(R.id.button_infor).performClick();
		advance(0);
		assertEquals("[TF700T]/5523/New BootCode", text(R.id.device_infor));
		// The try makes sure the file is rewritten with 04 even if the assertion fails, so no
		// later test reads 09.
		try {
			// With 09 the model part becomes UNKNOWN DEVICE while the rest of the line stays the
			// same.
			writeProjectId("09\n");
			view(R.id.button_infor).performClick();
			advance(0);
			assertEquals("UNKNOWN DEVICE/5523/New BootCode", text(R.id.device_infor));
		} finally {
			writeProjectId("04\n");
		}
	}

	private static void writeProjectId(String id) throws Exception {
		try (FileWriter w = new FileWriter(PROJECT_ID)) {
			w.write(id);
		}
	}

	/**
	 * Types the path, picks two chips and clicks the update button as a finger would: only when it
	 * is shown and enabled (checkedPerformClick's test, without its idling, which could let a
	 * quick update end before the button is checked).
	 */
	private void startUpdate(String path) {
		((EditText) view(R.id.editText1)).setText(path);
		((RadioGroup) view(R.id.radiogroup)).check(R.id.radioButton2);
		View button = view(R.id.button2);
		assertTrue(button.isShown() && button.isEnabled());
		button.performClick();
	}

	/** Waits for the update thread to post its end, then lets the dialog close. */
	private void finishUpdate() throws InterruptedException {
		// The click disables button2 at once; its re-enabling is the sign that the update thread
		// has finished.
		assertFalse(view(R.id.button2).isEnabled());
		advance(0);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// Up to 500 polls of 20 ms, about ten seconds of real time; each advance(0) runs whatever
		// the update thread has posted to the main looper.
		for (int i = 0; i < 500 && !view(R.id.button2).isEnabled(); i++) {
			Thread.sleep(20);
			advance(0);
		}
		assertTrue(view(R.id.button2).isEnabled());
		// The progress dialog must be closed within 500 ms of virtual time after the button comes
		// back.
		advance(500);
		assertFalse(progress.isShowing());
	}

	private static boolean fileNotExistShown() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is an AlertDialog subclass, so it is excluded to find only the error
		// alert; a missing or non-showing alert counts as no error.
		return alert != null && !(alert instanceof ProgressDialog) && alert.isShowing()
				&& "Firmware File not exist".equals(shadowOf(alert).getTitle().toString());
	}

	@Test
	public void firmwareUpdateFlashesAnExistingImage() throws Exception {
		File image = tmp.newFile("fw.bin");
		// 10000 zero bytes under a .bin name; the test checks only that no error follows, not what
		// the bytes are.
		Files.write(image.toPath(), new byte[10000]);
		startUpdate(image.getPath());
		finishUpdate();
		assertFalse(fileNotExistShown());
	}

	@Test
	public void firmwareUpdateRefusesMissingOrWrongFile() throws Exception {
		File wrong = tmp.newFile("fw.txt");
		Files.write(wrong.toPath(), new byte[100]);
		// A missing .bin path and an existing .txt file must both be rejected before any progress
		// dialog appears.
		for (String path : new String[] {tmp.getRoot() + "/missing.bin", wrong.getPath()}) {
			startUpdate(path);
			advance(0);
			assertTrue(path, fileNotExistShown());
			// Dismissing it means the next path's check cannot pass on this old alert.
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		// No ProgressDialog was ever shown, so neither path got as far as the update.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof ProgressDialog);
		}
		// Rejection leaves button2 enabled for another try.
		assertTrue(view(R.id.button2).isEnabled());
	}

	@Test
	public void firmwareUpdateOfEmptyImageEndsWithError() throws Exception {
		// An existing but zero-length .bin passes the first check and runs the update, yet still
		// ends in the same error alert.
		startUpdate(tmp.newFile("empty.bin").getPath());
		finishUpdate();
		assertTrue(fileNotExistShown());
	}
}
