/*
 * Starts the launcher activity and waits for the licence check's dialog. The test then checks that
 * the dialog shows the not-licensed text and that its positive button finishes the activity.
 */
package de.syrero.rain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import de.syrero.rain.plus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/** Idles the UI thread until the licence check's answer has shown its dialog. */
	static AlertDialog waitForDialog() throws InterruptedException {
		// Sleeps between idles so work off the main looper can post the dialog. Gives up after
		// 1000 rounds of 10 ms, about ten seconds, and then returns null.
		for (int i = 0; i < 1000 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void startSaysNotLicensedAndEnds() throws Exception {
		Main main = Robolectric.setupActivity(Main.class);

		AlertDialog dialog = waitForDialog();
		assertEquals(main.getString(R.string.not_licensed), shadowOf(dialog).getMessage().toString());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}
}
