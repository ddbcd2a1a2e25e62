package tortevan.es.hd;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** Lets AsyncTasks and Volley answer: idles the main looper in a short bounded loop. */
public class Wait {
	public static void idle() {
		// Thirty rounds of 50 ms give background threads about 1.5 s to post back.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// When interrupted, it stops waiting and skips the last idle.
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
