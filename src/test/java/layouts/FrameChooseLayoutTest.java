/*
 * Robolectric tests of the frame chooser reached from WithServer's start screen. Tapping a
 * category opens a dialog holding a frames grid. A free frame downloads and is returned to the
 * start screen, which then opens the editor. A paid frame asks to buy its pack and downloads once
 * that pack is owned. Other tests check repeated downloads, a restart mid-download and a failed
 * download for files, toasts and progress dialogs.
 */
package layouts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import DataHelpers.GoodsHelper;

import SerializableCore.frameInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.android.vending.billing.BillingStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tools.FileChecker;
import tortevan.es.hd.R;
import tortevan.es.hd.StartScreen;
import tortevan.es.hd.Wait;
import tortevan.es.hd.WithServer;

@RunWith(RobolectricTestRunner.class)
public class FrameChooseLayoutTest extends WithServer {
	private StartScreen start;
	private Intent request;
	private FrameChooseLayout chooser;
	private ActivityController<FrameChooseLayout> controller;

	@Before
	public void startGranted() throws Exception {
		// Billing and server info are reset so purchases and frame lists from one test do not
		// reach the next.
		BillingStandIn.reset();
		GoodsHelper.getInstance(RuntimeEnvironment.getApplication()).clearServerInfo();
		// Each test has its own external storage: let FileChecker scan it as on a new start.
		Field inited = FileChecker.class.getDeclaredField("_inited");
		inited.setAccessible(true);
		inited.setBoolean(null, false);
		start = start(true);
	}

	/** Start -> FrameChooseLayout -> a tap on the category of this frame type; gives its frames grid. */
	private GridView openCategory(int type) {
		start.findViewById(R.id.start_btn).performClick();
		request = shadowOf(start).getNextStartedActivity();
		controller = Robolectric.buildActivity(FrameChooseLayout.class, request).setup();
		chooser = controller.get();
		Wait.idle();
		ListView list = (ListView) chooser.findViewById(R.id.list);
		for (int p = 0; p < list.getCount(); p++) {
			// Categories are matched by item id equal to the frame type. The row view is built by
			// the adapter and clicked, and the grid is read from the latest dialog.
			if (list.getItemIdAtPosition(p) == type) {
				list.getAdapter().getView(p, null, list).performClick();
				break;
			}
		}
		return (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
	}

	private void tap(GridView grid, int position) {
		// performItemClick needs an item view, so the adapter builds one; the position and id are
		// taken from the grid.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getItemIdAtPosition(position));
	}

	@Test
	public void freeFrameIsDownloadedOnceAndOpensTheEditor() throws Exception {
		GridView grid = openCategory(0);
		ListView list = (ListView) chooser.findViewById(R.id.list);
		// While the category dialog is open the chooser's list reads empty, and after a frame tap
		// it holds two categories again.
		assertEquals(0, list.getCount());
		frameInfo inf = (frameInfo) grid.getItemAtPosition(1);
		assertEquals("frame2.png", inf.name); // newest first: frame3.png is at 0
		tap(grid, 1);
		assertEquals(2, list.getCount());
		// The download runs in the background, so the chooser finishes only after Wait.idle.
		assertFalse(chooser.isFinishing());
		Wait.idle();
		File local = new File(Environment.getExternalStorageDirectory(),
				start.getString(R.string.folder_name) + "/Downloads/0/frame2.png");
		// The saved file must match the stub content byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/content/0/frame2.png")), Files.readAllBytes(local.toPath()));
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		// Feeding the chooser's result back to the start screen makes it start the editor with the
		// chosen frame in frame_info.
		shadowOf(start).receiveResult(request, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		Intent editor = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("frame2.png", ((frameInfo) editor.getSerializableExtra("frame_info")).name);

		// On disk with its MD5: returned at once, no download.
		tap(openCategory(0), 1);
		assertTrue(chooser.isFinishing());
		// A file whose MD5 differs is fetched again.
		Files.write(local.toPath(), new byte[] { 1, 2, 3 });
		tap(openCategory(0), 1);
		// Unlike the cached case, the chooser must still be open here until the new download
		// completes.
		assertFalse(chooser.isFinishing());
		Wait.idle();
		assertTrue(chooser.isFinishing());
		// After the refetch, the file's hash equals the md5 the frame record lists.
		assertEquals(inf.md5, FileChecker.getHash(Files.readAllBytes(local.toPath())));
	}

	@Test
	public void leavingDuringADownloadKeepsOneDialog() {
		tap(openCategory(0), 2);
		// Pausing, stopping and restarting mid-download must leave exactly one showing progress
		// dialog, and the download still completes and finishes the chooser.
		controller.pause().stop();
		controller.restart().resume();
		int showing = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && d.isShowing()) showing++;
		}
		assertEquals(1, showing);
		Wait.idle();
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void paidFrameAsksToBuyItsPack() {
		GridView grid = openCategory(1);
		assertTrue(((frameInfo) grid.getItemAtPosition(0)).ispaid);
		// The lock shows on a paid frame's grid item.
		assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.frames_item_lock).getVisibility());
		tap(grid, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The question names the pack in the genitive. The negative button closes it and starts
		// nothing.
		assertTrue(shadowOf(ask).getMessage().toString().contains(chooser.getString(R.string.goods_2_name_genitive)));
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertNull(shadowOf(chooser).getNextStartedActivity());
		tap(grid, 0);
		// The positive button starts the store, and the chooser stays open.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(StoreActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
		assertFalse(chooser.isFinishing());

		// Once its pack is owned, the paid frame downloads and returns like a free one.
		BillingStandIn.markOwned("goods_frames_1");
		// refreshPurchases re-reads ownership after markOwned, so the next tap treats the pack as
		// owned.
		chooser.refreshPurchases();
		Wait.idle();
		tap(grid, 0);
		Wait.idle();
		assertTrue(chooser.isFinishing());
		assertEquals("frame5.png", ((frameInfo) shadowOf(chooser).getResultIntent().getSerializableExtra("frame_info")).name);
	}

	@Test
	public void failedDownloadToastsAndReturnsNothing() {
		GridView grid = openCategory(1);
		frameInfo inf = (frameInfo) grid.getItemAtPosition(1);
		String name = inf.name;
		inf.name = "missing.png"; // a frame the server lacks
		try {
			// The name is restored in finally even if the tap throws, because the grid holds this
			// same object.
			tap(grid, 1);
			Wait.idle();
		} finally {
			inf.name = name;
		}
		// A failed download shows the network error toast and leaves no result intent.
		assertEquals(chooser.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
		assertFalse(chooser.isFinishing());
		assertNull(shadowOf(chooser).getResultIntent());
		// The failed download leaves no progress dialog for the next chooser.
		openCategory(1);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof ProgressDialog && d.isShowing());
		}
	}
}
