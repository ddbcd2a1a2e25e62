package tortevan.es.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;

import layouts.FrameChooseLayout;
import layouts.GalleryAcivity;
import layouts.Info2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class StartScreenTest extends WithServer {

	@Test
	public void grantedStartWiresItsButtons() {
		StartScreen s = start(true);
		assertEquals(View.VISIBLE, s.findViewById(R.id.lin_lay_btns_cont).getVisibility());
		// getNextStartedActivity removes the intent it returns, so each assertion sees only the
		// intent from the click just before it.
		s.findViewById(R.id.start_btn).performClick();
		Intent next = shadowOf(s).getNextStartedActivity();
		assertEquals(FrameChooseLayout.class.getName(), next.getComponent().getClassName());
		s.findViewById(R.id.infoButton).performClick();
		next = shadowOf(s).getNextStartedActivity();
		assertEquals(Info2Activity.class.getName(), next.getComponent().getClassName());
		s.findViewById(R.id.gallery_btn).performClick();
		next = shadowOf(s).getNextStartedActivity();
		assertEquals(GalleryAcivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void refusedStartShowsNoAccessPanelThatOpensSettings() {
		StartScreen s = start(false);
		// Robolectric shows no permission dialog, so the denial is delivered by calling the result
		// callback directly.
		s.onRequestPermissionsResult(1002, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(View.VISIBLE, s.findViewById(R.id.noaccess).getVisibility());
		s.findViewById(R.id.button_settings).performClick();
		Intent next = shadowOf(s).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
		assertEquals("package:tortevan.es.hd", next.getDataString());
	}

	@Test
	public void offlineStartToastsAndHidesTheStrip() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Set before the screen is built, so its connectivity check at start-up already sees no
		// active network.
		shadowOf(cm).setActiveNetworkInfo(null);
		StartScreen s = start(true);
		assertEquals(s.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, s.findViewById(R.id.base_linearis).getVisibility());
	}
}
