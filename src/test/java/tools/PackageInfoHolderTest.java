/*
 * Robolectric tests of how PackageInfoHolder builds its app list and hands filtered ads to
 * callbacks while StandInServer answers. freshProcess uses reflection to put the singleton back
 * into its first-start state. It must run before the holder is used in a test, because the holder
 * outlives each test. The first test moves the apps.xml under stubs/content/tools aside before the
 * server starts, so only app 0 gets a description. The second test checks three things in order:
 * the bundled lists, then the server's lists, then the ads that reach a spy callback and the
 * StartScreen dialog.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import interfaces.IAdReceiverCallback;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import server.StandInServer;
import tortevan.es.hd.StartScreen;
import tortevan.es.hd.Wait;

@RunWith(RobolectricTestRunner.class)
public class PackageInfoHolderTest {
	/**
	 * Holds the last list passed to the spy callback; it stays null until the server's ads arrive.
	 */
	private ArrayList<AdvInfo> received;

	/** A fresh process: the holder has not yet been given a context, an ad or a callback. */
	private static void freshProcess(Application app) throws Exception {
		// Looked up by its exact name, so renaming the field in PackageInfoHolder makes every test
		// here fail with NoSuchFieldException.
		Field f = PackageInfoHolder.class.getDeclaredField("contex");
		f.setAccessible(true);
		PackageInfoHolder fresh = PackageInfoHolder.getInstance(app);
		fresh.advContainer.clear();
		fresh.adCallBacks.clear();
		// Set after getInstance, so the getInstance call just above cannot leave a context behind.
		f.set(fresh, null);
	}

	@Test
	public void serverWithoutItsAppsListSkipsDescriptionsOfUnlistedApps() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		freshProcess(app);
		Path list = Paths.get("stubs/content/tools/apps.xml"), aside = Paths.get("target/apps.xml");
		// REPLACE_EXISTING overwrites a copy left in target by an interrupted run; the finally
		// block moves the file back so later tests see the full server.
		Files.move(list, aside, StandardCopyOption.REPLACE_EXISTING);
		StandInServer.start();
		try {
			PackageInfoHolder h = PackageInfoHolder.getInstance(app);
			// Lets the holder's requests to the server finish before the assertions.
			Wait.idle();
			// the server's descriptions name app 1, which only its missing list has
			assertNull(h.getPkgInfo(1));
			assertEquals("Photo Frames", h.getPkgInfo(0).aName);
		} finally {
			StandInServer.stop();
			Files.move(aside, list);
		}
	}

	@Test
	public void bundledListsThenServerListsAndFilteredAdsReachStartScreenWhichShowsEachOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Granted before the StartScreen is built in this test.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The advertised app 0 (tortevan.es.frames) is installed.
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ComponentName frames = new ComponentName("tortevan.es.frames", "tortevan.es.frames.Start");
		// Registers tortevan.es.frames with a MAIN/LAUNCHER activity, as an installed, launchable
		// app would be; this is what drops ad 1 later.
		pm.addActivityIfNotPresent(frames);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(frames, launcher);

		// Reset after the package setup but before the server starts, so the first getInstance
		// reads the bundled lists.
		freshProcess(app);
		StandInServer.start();
		try {
			PackageInfoHolder h = PackageInfoHolder.getInstance(app);
			// Bundled raw lists, before the server answers: app 1 is only on the server.
			assertEquals("Photo Frames", h.getPkgInfo(0).aName);
			assertNull(h.getPkgInfo(1));

			StartScreen s = Robolectric.buildActivity(StartScreen.class).setup().get();
			IAdReceiverCallback spy = new IAdReceiverCallback() {
				@Override
				public void onAdInfoReceived(ArrayList<AdvInfo> adList) {
					received = adList;
				}
			};
			// Registered after StartScreen, which registers itself under its hashCode, so both
			// callbacks receive the same filtered ads.
			h.addAdvCallback(spy);
			Wait.idle();
			assertEquals("Photo Collage", h.getPkgInfo(1).aName);
			assertTrue(h.adCallBacks.containsKey(s.hashCode()));
			// Ad 1 is for an installed app, 2 for this app, 4 for another host: only 3 remains.
			assertEquals(1, received.size());
			assertEquals(3, received.get(0).id);

			// The start screen shows ad 3 (app 1) once; its button opens the app's market page.
			AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Photo Collage", shadowOf(ad).getTitle());
			assertEquals("Many photos on one page.", shadowOf(ad).getMessage());
			// Clears earlier starts so the next getNextStartedActivity returns the intent from the
			// button click.
			shadowOf(s).clearNextStartedActivities();
			ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Wait.idle();
			assertEquals("market://details?id=tortevan.es.collage", shadowOf(s).getNextStartedActivity().getDataString());
			// A second StartScreen; the latest dialog is still the first one, so ad 3 is not shown
			// again.
			Robolectric.buildActivity(StartScreen.class).setup();
			Wait.idle();
			assertSame(ad, ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			StandInServer.stop();
		}
	}
}
