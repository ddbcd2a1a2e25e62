/*
 * Robolectric tests of push handling. Each test registers a fresh user on StandInServer and signs
 * the app in with that session. It then delivers GCM-style broadcasts and runs GcmIntentService by
 * hand. The tests check the GCM key sent to the server, the like and comment badges, the
 * notification, the SimpleLog list, and which pushes are ignored. WithServer keeps the server up
 * for the whole class. GCMContainer is a singleton that outlives each test, so allSeen clears its
 * counts first and assertions count relative to what is already logged.
 */
package tortevan.es.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import core.Core;
import core.GCMContainer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import layouts.SimpleLog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends WithServer {
	/**
	 * Incremented before each registration, giving unique mail addresses (push1, push2, …) across
	 * all tests in the run.
	 */
	static int users;

	@Before
	public void allSeen() {
		// Marking both kinds viewed before each test makes the like and comment counts start at
		// zero.
		GCMContainer.getInstance().markViewed(GCMContainer.ACT_LIKE);
		GCMContainer.getInstance().markViewed(GCMContainer.ACT_COMMENT);
	}

	/** Registers a new user on the back end and signs the app in with its session. */
	static int signIn() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Core.HOST + "api/register").openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(("mail=push" + (++users) + "@mail.example&pass=secret1&name=P").getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		// The \A delimiter makes Scanner return the whole response as one token.
		JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		in.close();
		// The idle lets any request that sign-in starts, such as sending the stored GCM key, reach
		// the server before the caller asserts.
		Core.setSid(json.getString("sid"), json.getInt("id"));
		Wait.idle();
		// The user id is what StandInServer.gcmKey looks the sent key up by.
		return json.getInt("id");
	}

	/** Delivers a push as GCM does and runs the service the receiver starts. */
	static void push(int act, int subj, String msg) {
		Application app = RuntimeEnvironment.getApplication();
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
		gcm.putExtra("act", String.valueOf(act));
		gcm.putExtra("obj", "7");
		gcm.putExtra("subj", String.valueOf(subj));
		gcm.putExtra("msg", msg);
		app.sendBroadcast(gcm);
		// Idling delivers the broadcast to the app's receiver, which starts the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric does not run a started service by itself, so the intent is handled
		// synchronously here; destroy follows, as on a device.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent().destroy();
		// Runs the UI updates the service posts to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Notification notification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns null when no notification with that id is posted; the tests use this to check
		// that a notification was cancelled.
		return shadowOf(nm).getNotification(786);
	}

	@Test
	public void registersOncePerVersionAndSendsTheKeyWhenSigned() throws Exception {
		StartScreen s = start(true);
		String key = Core.getInstance().getPreferences().getGCMKey();
		// A first start of this version registers with GCM and stores a non-empty key.
		assertFalse(key.isEmpty());
		SharedPreferences versions = s.getSharedPreferences("StartScreen", Context.MODE_PRIVATE);
		assertEquals(1, versions.getInt("appVersion", 0));

		// A key an earlier run of this version stored: the next start keeps it, sign-in sends it.
		Core.getInstance().getPreferences().saveGCMKey("k-old");
		start(true);
		assertEquals("k-old", Core.getInstance().getPreferences().getGCMKey());
		int pid = signIn();
		assertEquals("k-old", StandInServer.gcmKey(pid));

		// After an update the signed app registers again and sends the new key at once.
		versions.edit().putInt("appVersion", 0).commit();
		start(true);
		// Re-registration produces the same key as the first run. The server holds it for pid
		// without another sign-in.
		assertEquals(key, Core.getInstance().getPreferences().getGCMKey());
		assertEquals(key, StandInServer.gcmKey(pid));
	}

	@Test
	public void likesAndCommentShowBadgesNotificationAndLog() throws Exception {
		StartScreen s = start(true);
		signIn();
		// Likes logged by earlier tests stay in the singleton, so the list size is checked
		// relative to this count.
		int logged = GCMContainer.getInstance().getMessages(GCMContainer.ACT_LIKE).size();
		push(GCMContainer.ACT_LIKE, 900, "Ann likes it");
		push(GCMContainer.ACT_COMMENT, 900, "Ann: nice");
		// A second like from another subject raises the like badge to 2, while the comment stays
		// at 1.
		push(GCMContainer.ACT_LIKE, 901, "Bob likes it");

		assertEquals(View.VISIBLE, s.findViewById(R.id.notiferPanelHeart).getVisibility());
		assertEquals("2", ((TextView) s.findViewById(R.id.notif_like_text)).getText().toString());
		assertEquals("1", ((TextView) s.findViewById(R.id.notif_cmnt_text)).getText().toString());
		assertEquals("2 new likes & 1 new comment",
				notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		s.findViewById(R.id.notiferPanelHeart).performClick();
		Intent log = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(SimpleLog.class.getName(), log.getComponent().getClassName());
		SimpleLog sl = Robolectric.buildActivity(SimpleLog.class, log).setup().get();
		ListView list = (ListView) sl.findViewById(R.id.log_list);
		// Only the two new likes are added; the comment is not in this list, and the newest like
		// comes first.
		assertEquals(logged + 2, list.getCount());
		assertEquals("Bob likes it", list.getItemAtPosition(0));
		assertEquals("Ann likes it", list.getItemAtPosition(1));

		// Returning from the log with result code 0 clears only the likes. The comment badge stays
		// visible, yet the notification is removed.
		shadowOf(s).receiveResult(log, 0, null);
		assertEquals(View.INVISIBLE, s.findViewById(R.id.notiferPanelHeart).getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.notiferPanelComm).getVisibility());
		assertNull(notification());
	}

	@Test
	public void ownOrSignedOutPushChangesNothing() throws Exception {
		start(true);
		signIn();
		// A push whose subject is the signed-in user is dropped.
		push(GCMContainer.ACT_LIKE, Core.getPid(), "I like my own");
		assertEquals(0, GCMContainer.getInstance().getLikesCnt());
		assertNull(notification());

		Core.getInstance().signOut();
		push(GCMContainer.ACT_COMMENT, 900, "Ann: nice");
		assertEquals(0, GCMContainer.getInstance().getCommentsCnt());
		assertNull(notification());
		// Even a dropped push releases the wake lock the receiver took when it started the
		// service.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
