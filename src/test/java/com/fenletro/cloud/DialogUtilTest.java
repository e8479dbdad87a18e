/*
 * Checks that DialogUtil shows its progress, warning and error states in the one dialog that
 * getAlertDialog returns, with the expected texts and buttons. It also checks that closing an
 * error that replaced a progress leaves no task scheduled on the main looper.
 */
package com.fenletro.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenletro.cloud.custom.view.dialog.SweetAlertDialog;
import com.fenletro.cloud.utils.DialogUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilTest {

	/**
	 * Searches depth-first for a shown Button with exactly this text and gives null when there is
	 * none, which the progress check uses to assert there is no OK.
	 */
	private static Button button(View view, String text) {
		if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().equals(text)) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void progressWarningAndErrorDialogsShow() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final DialogUtil dialogUtil = new DialogUtil(activity);
		Dialog dialog = dialogUtil.getAlertDialog();

		// With a null message, the progress shows text starting with Loading.
		dialogUtil.displayProgressDialog(null);
		assertTrue(dialog.isShowing());
		String shown = TestSupport.texts(dialog.getWindow().getDecorView());
		assertTrue(shown, shown.startsWith("Loading"));
		assertTrue(button(dialog.getWindow().getDecorView(), "OK") == null);
		dialogUtil.dismissDialog();
		assertFalse(dialog.isShowing());

		// A one-element array lets the anonymous listener record the click.
		final boolean[] confirmed = { false };
		dialogUtil.displayWarningDialog("Sign out", "Sign out now?", null, true, null, null,
				new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						confirmed[0] = true;
						dialogUtil.dismissDialog();
					}
				});
		shown = TestSupport.texts(dialog.getWindow().getDecorView());
		// Texts come in layout order: the icon character, the title, the message, then Cancel and
		// OK.
		assertTrue(shown, shown.equals("!\nSign out\nSign out now?\nCancel\nOK\n"));
		button(dialog.getWindow().getDecorView(), "OK").performClick();
		assertTrue(confirmed[0]);
		assertFalse(dialog.isShowing());

		dialogUtil.displayErrorAlert("Failed", "No network");
		shown = TestSupport.texts(dialog.getWindow().getDecorView());
		assertTrue(shown, shown.equals("\u2715\nFailed\nNo network\nOK\n"));
		button(dialog.getWindow().getDecorView(), "OK").performClick();
		assertFalse(dialog.isShowing());

		// a progress turned into an error that the user closes stops its colour cycle
		dialogUtil.displayProgressDialog(null);
		dialogUtil.displayErrorAlert("Failed", "No network");
		button(dialog.getWindow().getDecorView(), "OK").performClick();
		// getNextScheduledTaskTime is Duration.ZERO only when nothing is queued, so after 2 s of
		// looper time no repeating task is left.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}
}
