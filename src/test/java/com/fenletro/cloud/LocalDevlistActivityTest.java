/*
 * Tests the local device grid opened as from the Mine tab: two cameras from StandInServer, each
 * with a snapshot, a hidden status icon and a lock, and the unlocking of one camera with its
 * password. open, grid, cell and drawable are package helpers that McldReceiverTest also uses.
 */
package com.fenletro.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.fenletro.cloud.activity.LocalDevlistActivity;
import com.fenletro.util.MResource;

import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LocalDevlistActivityTest {

	/** The local device list as the Mine tab opens it, once its grid shows both cameras. */
	static ActivityController<LocalDevlistActivity> open(McldApp app) throws Exception {
		// External storage is set as mounted first, because the snapshot cache checked below lives
		// under the external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(app, LocalDevlistActivity.class).putExtra("mine", true);
		ActivityController<LocalDevlistActivity> controller = Robolectric.buildActivity(LocalDevlistActivity.class, intent).setup();
		GridView grid = grid(controller.get());
		// The grid's child count is the number of laid-out cells, so callers can index cells 0 and
		// 1 at once.
		TestSupport.idleUntil(() -> grid.getChildCount() == 2);
		return controller;
	}

	static GridView grid(LocalDevlistActivity activity) {
		return (GridView) activity.findViewById(MResource.getViewIdByName(activity, "gridview_dev"));
	}

	/** The view named id in the grid's cell i. */
	static ImageView cell(GridView grid, int i, String id) {
		// Cell i is grid child i, which holds only while both cells are on screen.
		return (ImageView) grid.getChildAt(i).findViewById(MResource.getViewIdByName(grid.getContext(), id));
	}

	static int drawable(String name) {
		return MResource.getDrawableIdByName(RuntimeEnvironment.getApplication(), name);
	}

	private static <T extends View> T find(View view, Class<T> type, String text) {
		// When text is given, the view is cast to Button, so text must be null for any type that
		// is not a Button.
		if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString()))) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void unlock(GridView grid, int i, String password) {
		// Tapping a locked cell opens a password dialog; its first EditText gets the password and
		// its OK button confirms.
		grid.performItemClick(grid.getChildAt(i), i, i);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		find(dialog, EditText.class, null).setText(password);
		find(dialog, Button.class, "OK").performClick();
	}

	@Test
	public void showsBothCamerasWithPicturesAndUnlocksOneWithItsPassword() throws Exception {
		McldApp app = (McldApp) RuntimeEnvironment.getApplication();
		StandInServer server = TestSupport.startStandIn(app);
		ActivityController<LocalDevlistActivity> controller = open(app);
		try {
			GridView grid = grid(controller.get());
			// Scale type FIT_XY on both snapshots is the sign the test waits for that their
			// pictures are in place.
			TestSupport.idleUntil(() -> cell(grid, 0, "imageview_snap").getScaleType() == ImageView.ScaleType.FIT_XY
					&& cell(grid, 1, "imageview_snap").getScaleType() == ImageView.ScaleType.FIT_XY);
			assertEquals("Front door\nGarden\n", TestSupport.texts(grid));
			for (int i = 0; i < 2; i++) {
				assertTrue(cell(grid, i, "imageview_snap").getDrawable() instanceof BitmapDrawable);
				assertEquals(View.GONE, cell(grid, i, "imageview_status_vt").getVisibility());
				assertEquals(View.VISIBLE, cell(grid, i, "imageview_lock").getVisibility());
			}
			// The cache file for 1jfiegbqbbbbb is a PNG 320 pixels wide.
			File png = new File(Environment.getExternalStorageDirectory(), app.CACHE_PATH + "/1jfiegbqbbbbb.PNG");
			assertEquals(320, ImageIO.read(png).getWidth());

			unlock(grid, 0, "admin2");
			// A wrong password gives a toast and leaves the lock shown.
			TestSupport.idleUntil(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(View.VISIBLE, cell(grid, 0, "imageview_lock").getVisibility());

			unlock(grid, 0, "admin1");
			// The right password hides the lock on that cell only; the other camera stays locked.
			TestSupport.idleUntil(() -> cell(grid, 0, "imageview_lock").getVisibility() == View.GONE);
			assertEquals(View.VISIBLE, cell(grid, 1, "imageview_lock").getVisibility());
		} finally {
			controller.destroy();
			server.stop();
		}
	}
}
