package tortevan.es.hd;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** Test classes that run the app against the server stand-in, started around the class. */
public abstract class WithServer {
	@BeforeClass
	public static void startServer() throws Exception {
		// One server serves every test of the class and is stopped after the last one.
		StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StandInServer.stop();
	}

	/** Starts the start screen, with storage granted or not, and lets it answer. */
	public static StartScreen start(boolean granted) {
		if (granted) {
			// Granted before the screen is built, so that its first check already sees it.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		StartScreen s = Robolectric.buildActivity(StartScreen.class).setup().get();
		Wait.idle();
		return s;
	}
}
