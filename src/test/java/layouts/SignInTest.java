/*
 * Drives the sign-in flows end to end under Robolectric against the server started by WithServer.
 * Each step clicks a control, takes the next activity started for a result from the shadow, checks
 * its class and request code, and builds that activity from the captured intent. The step then
 * passes that activity's result back by hand through callOnActivityResult. Tests share state
 * through the Core singleton and static account fields, so signedOut clears the session before
 * each test, and a flag a test changes is reset in a finally block. Mails and social ids include
 * System.nanoTime, so repeated runs against the same server create new accounts.
 */
package layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import core.Core;

import interfaces.ICommandDoneCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;
import tools.MyDiskCache;
import tortevan.es.hd.R;
import tortevan.es.hd.StartScreen;
import tortevan.es.hd.Wait;
import tortevan.es.hd.WithServer;

/** Sign-in, profile, film strip, picture view and publishing against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest extends WithServer {

	/**
	 * Any non-empty signatures array will do here, because only the presence of signing
	 * certificates matters. Core is given an activity from the current test as its context before
	 * signOut is called.
	 */
	@Before
	public void signedOut() {
		// a signed app has signing certificates (LoginSelectorLayout logs their hashes)
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("tortevan.es.hd").signatures = new Signature[] { new Signature("0102") };
		// The picture cache in the last test lives under external storage, so write permission is
		// granted on the shadow application first.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (Core.getInstance().isSigned()) {
			Core.getInstance().setContext(Robolectric.setupActivity(Activity.class));
			Core.getInstance().signOut();
		}
	}

	/**
	 * Each call takes the next queued started-for-result intent off the queue, so repeated calls
	 * see successive starts. If nothing was started, the intent is null and the field access
	 * throws.
	 */
	static IntentForResult next(Activity from, Class<?> cls, int requestCode) {
		IntentForResult f = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(cls.getName(), f.intent.getComponent().getClassName());
		assertEquals(requestCode, f.requestCode);
		return f;
	}

	/**
	 * Clicking the key starts the login screen with request code 100. Building it from the
	 * captured intent carries over any extras the start screen put on it.
	 */
	static LoginSelectorLayout openLogin(StartScreen s) {
		s.findViewById(R.id.imageKey).performClick();
		IntentForResult f = next(s, LoginSelectorLayout.class, 100);
		return Robolectric.buildActivity(LoginSelectorLayout.class, f.intent).setup().get();
	}

	/** Volley's ImageLoader hands loaded images over after a 100 ms delay. */
	static void images() {
		// Waiting 150 ms covers the 100 ms hand-over with room to spare.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Key, Register, back to the start screen, whose user panel then shows the name. */
	static void register(StartScreen s, String mail, String name) {
		LoginSelectorLayout l = openLogin(s);
		signUp(l, mail, name);
		// Only the result code is passed back with null data, so the start screen refreshes from
		// Core's session rather than from an intent.
		shadowOf(s).callOnActivityResult(100, shadowOf(l).getResultCode(), null);
		assertPanel(s, name);
	}

	/** Register from the login screen, which then loads the user and closes. */
	static void signUp(LoginSelectorLayout l, String mail, String name) {
		l.findViewById(R.id.register).performClick();
		IntentForResult f = next(l, RegisterLayout.class, 100);
		RegisterLayout reg = Robolectric.buildActivity(RegisterLayout.class, f.intent).setup().get();
		type(reg, R.id.reg_email, mail);
		type(reg, R.id.reg_name, name);
		type(reg, R.id.reg_pass, "secret1");
		reg.findViewById(R.id.reg_btn).performClick();
		// Lets the registration request finish, after which the register screen has finished
		// itself.
		Wait.idle();
		assertTrue(reg.isFinishing());
		// The register result goes to the login screen, which loads the new user asynchronously.
		// That is why a second idle is needed before it finishes.
		shadowOf(l).callOnActivityResult(100, shadowOf(reg).getResultCode(), null);
		Wait.idle();
		assertTrue(l.isFinishing());
	}

	static void assertPanel(StartScreen s, String name) {
		assertTrue(Core.getInstance().isSigned());
		assertEquals(View.VISIBLE, s.findViewById(R.id.userPanel).getVisibility());
		assertEquals(View.INVISIBLE, s.findViewById(R.id.imageKey).getVisibility());
		assertEquals(name, text(s, R.id.loginName));
	}

	@Test
	public void registerSignOutThenSignInWithWrongAndRightPassword() {
		// The nanoTime suffix makes each run register a fresh address, so the register step cannot
		// collide with an account left over from an earlier run.
		String mail = "ann" + System.nanoTime() + "@mail.example";
		StartScreen s = start(true);
		register(s, mail, "Ann Lee");

		s.findViewById(R.id.userPanel).performClick();
		IntentForResult f = next(s, UserProfile.class, StartScreen.USERPROFILE_INTENT_CODE);
		// The profile is opened for the signed-in user, whose id travels under the "id" extra.
		assertEquals(Core.getPid(), f.intent.getIntExtra("id", -1));
		UserProfile prof = Robolectric.buildActivity(UserProfile.class, f.intent).setup().get();
		assertEquals("Ann Lee", text(prof, R.id.profile_name));
		prof.findViewById(R.id.signout_btn).performClick();
		assertFalse(Core.getInstance().isSigned());
		// The profile's result tells the start screen that the user signed out, so it swaps the
		// user panel back for the key.
		shadowOf(s).callOnActivityResult(f.requestCode, shadowOf(prof).getResultCode(), shadowOf(prof).getResultIntent());
		assertEquals(View.VISIBLE, s.findViewById(R.id.imageKey).getVisibility());
		assertEquals(View.INVISIBLE, s.findViewById(R.id.userPanel).getVisibility());

		LoginSelectorLayout l = openLogin(s);
		type(l, R.id.email_txt, mail);
		type(l, R.id.pass_txt, "secret2");
		l.findViewById(R.id.signin_btn).performClick();
		Wait.idle();
		// A wrong password only shows a toast. The user stays signed out and the login screen
		// stays open for another try.
		assertEquals(l.getString(R.string.wrong_auth_login_pass), ShadowToast.getTextOfLatestToast());
		assertFalse(Core.getInstance().isSigned());
		assertFalse(l.isFinishing());

		type(l, R.id.pass_txt, "secret1");
		l.findViewById(R.id.signin_btn).performClick();
		Wait.idle();
		assertTrue(l.isFinishing());
		shadowOf(s).callOnActivityResult(100, shadowOf(l).getResultCode(), null);
		assertPanel(s, "Ann Lee");
	}

	@Test
	public void fieldChecksSendNothingAndRestoreOpensItsPage() {
		// The same seven-character password passes the password check here, while "nobody@mail"
		// gets an error on the email field. Next, the five-character "12345" fails the password
		// check while the address passes.
		LoginSelectorLayout l = openLogin(start(true));
		type(l, R.id.email_txt, "nobody@mail");
		type(l, R.id.pass_txt, "secret1");
		l.findViewById(R.id.signin_btn).performClick();
		assertNotNull(((EditText) l.findViewById(R.id.email_txt)).getError());
		assertNull(((EditText) l.findViewById(R.id.pass_txt)).getError());
		type(l, R.id.email_txt, "nobody@mail.example");
		type(l, R.id.pass_txt, "12345");
		l.findViewById(R.id.signin_btn).performClick();
		assertEquals(l.getString(R.string.invalid_pass), ((EditText) l.findViewById(R.id.pass_txt)).getError().toString());
		Wait.idle();
		// a sent request for an unknown account would toast wrong_auth_login_pass
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(Core.getInstance().isSigned());

		// Restoring a password opens InternalWeb with an https url ending in /m/restorepass.php,
		// and its web view loads exactly that url.
		l.findViewById(R.id.restore).performClick();
		IntentForResult f = next(l, InternalWeb.class, 100);
		String url = f.intent.getStringExtra("url");
		assertTrue(url, url.startsWith("https://") && url.endsWith("/m/restorepass.php"));
		InternalWeb web = Robolectric.buildActivity(InternalWeb.class, f.intent).setup().get();
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	/** A social button on the login screen: the new account is confirmed under another name. */
	static void confirmNew(int button, String shown, String name) {
		// The confirmation screen opens with request code 365 and shows the social account's name.
		// The user types a different name, and that typed name must end up on the start screen's
		// panel.
		StartScreen s = start(true);
		LoginSelectorLayout l = openLogin(s);
		l.findViewById(button).performClick();
		Wait.idle();
		IntentForResult f = next(l, ConfirmRegisterLayout.class, 365);
		ConfirmRegisterLayout conf = Robolectric.buildActivity(ConfirmRegisterLayout.class, f.intent).setup().get();
		assertEquals(shown, text(conf, R.id.confirm_name));
		type(conf, R.id.confirm_name, name);
		conf.findViewById(R.id.confirm_ok).performClick();
		// The result intent carries the edited name back to the login screen, which registers and
		// loads the user before finishing.
		shadowOf(l).callOnActivityResult(365, shadowOf(conf).getResultCode(), shadowOf(conf).getResultIntent());
		Wait.idle();
		assertTrue(l.isFinishing());
		shadowOf(s).callOnActivityResult(100, shadowOf(l).getResultCode(), null);
		assertPanel(s, name);
	}

	@Test
	public void newVkAccountIsConfirmedThenKnownOneSignsInDirectly() {
		// Taking the remainder by 100000000 keeps the id within int range while still making it
		// new on each run, so the first sign-in counts as a new account.
		com.vk.sdk.StandInAccount.id = (int) (System.nanoTime() % 100000000);
		com.vk.sdk.StandInAccount.firstName = "Vera";
		com.vk.sdk.StandInAccount.lastName = "Standin";
		confirmNew(R.id.vk, "Vera Standin", "Vera S");

		Core.getInstance().signOut();
		// A second sign-in with the same id skips confirmation and finishes straight away. The
		// confirmed name "Vera S" shows that the server kept the edited name.
		LoginSelectorLayout l = Robolectric.setupActivity(LoginSelectorLayout.class);
		l.findViewById(R.id.vk).performClick();
		Wait.idle();
		assertTrue(l.isFinishing());
		assertEquals("Vera S", Core.getInstance().getUser().name);
	}

	@Test
	public void newFacebookAccountIsConfirmedAndSignedIn() {
		com.facebook.StandInAccount.id = String.valueOf(System.nanoTime());
		confirmNew(R.id.facebook, com.facebook.StandInAccount.name, "Fiona S");
	}

	@Test
	public void facebookRefusingBusinessIdsEndsTheWaitWithAMessage() {
		LoginSelectorLayout l = openLogin(start(true));
		// The flag is set only after the login screen is open, so only the button click sees it.
		// The finally block clears it, so later tests get normal answers even if this one fails.
		com.facebook.StandInAccount.refuseBusinessIds = true;
		try {
			l.findViewById(R.id.facebook).performClick();
			Wait.idle();
		} finally {
			com.facebook.StandInAccount.refuseBusinessIds = false;
		}
		// The progress dialog must be dismissed, not left spinning, once the refusal arrives.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(l.getString(R.string.wrong_auth_serv_error), ShadowToast.getTextOfLatestToast());
		assertFalse(l.isFinishing());
	}

	@Test
	public void publishInThePreviewSignsInFirstThenUploads() throws Exception {
		StartScreen s = start(true);
		// Running MainActivityTest's setup prepares the frame the editor opens with.
		new MainActivityTest().setUp(); // the editor's frame
		MainActivity a = MainActivityTest.open();
		a.findViewById(R.id.confirm_btn).performClick();
		MainActivityTest.click(a.findViewById(R.id.preview_toolbox), 1703); // publish
		Wait.idle();
		// Core opens the session from its own activity, the start screen
		IntentForResult f = next(s, LoginSelectorLayout.class, 100);
		String name = "Max " + System.nanoTime();
		// The mail is the name with its space removed, so the nanoTime suffix keeps it unique as
		// well.
		signUp(Robolectric.buildActivity(LoginSelectorLayout.class, f.intent).setup().get(), name.replace(" ", "") + "@mail.example", name);
		// After sign-up the pending publish resumes, and the editor starts UploadPhoto with the
		// path of a file that exists.
		Intent up = shadowOf(a).getNextStartedActivity();
		assertEquals(UploadPhoto.class.getName(), up.getComponent().getClassName());
		assertTrue(new File(up.getStringExtra("path")).isFile());
		Robolectric.buildActivity(UploadPhoto.class, up).setup();
		Wait.idle();
		assertEquals(a.getString(R.string.success_upload), ShadowToast.getTextOfLatestToast());
		// Reads the server's top list directly. The \A delimiter makes the Scanner return the
		// whole body as one token.
		String top = new Scanner(new URL(Core.HOST + "api/pictures/top").openStream()).useDelimiter("\\A").next();
		assertTrue(top, top.contains(name));
	}

	@Test
	public void stripShowsWhenTheBackEndIsDown() throws Exception {
		// The server is restarted in finally so that later tests still have it. With the server
		// down, the strip container still shows but holds no pictures.
		StandInServer.stop();
		try {
			StartScreen s = start(true);
			assertEquals(View.VISIBLE, s.findViewById(R.id.base_linearis).getVisibility());
			assertEquals(0, ((LinearLayout) s.findViewById(R.id.linearis)).getChildCount());
		} finally {
			StandInServer.start();
		}
	}

	@Test
	public void publishedPictureIsInTheStripAndOpens() throws Exception {
		StartScreen s = start(true);
		register(s, "pia" + System.nanoTime() + "@mail.example", "Pia Lu");
		// A 40 by 30 solid red JPEG gives a picture whose size and colour can be checked after the
		// round trip.
		File file = new File(s.getCacheDir(), "publish.jpg");
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// A one-element array lets the anonymous callback set a flag that the test can read.
		final boolean[] done = { false };
		Core.getInstance().uploadPicture(s, file.getPath(), new ICommandDoneCallback() {
			@Override
			public void onCommandDone() {
				done[0] = true;
			}
		});
		// uploadPicture starts UploadPhoto from the start screen. Building that activity performs
		// the upload, which calls the callback and then clears it.
		Intent up = shadowOf(s).getNextStartedActivity();
		UploadPhoto upload = Robolectric.buildActivity(UploadPhoto.class, up).setup().get();
		Wait.idle();
		assertTrue(done[0]);
		assertNull(Core.getInstance().getUploadFCallback());
		assertTrue(upload.isFinishing());

		// A new start screen reloads the strip from the server, so its first child must now hold a
		// loaded image.
		StartScreen fresh = start(true);
		images();
		LinearLayout strip = (LinearLayout) fresh.findViewById(R.id.linearis);
		assertEquals(View.VISIBLE, fresh.findViewById(R.id.base_linearis).getVisibility());
		assertNotNull(((ImageView) strip.getChildAt(0)).getDrawable());
		strip.getChildAt(0).performClick();
		// Tapping a strip picture opens the viewer with request code 111.
		IntentForResult f = next(fresh, ViewPicLayout.class, 111);
		ViewPicLayout pic = Robolectric.buildActivity(ViewPicLayout.class, f.intent).setup().get();
		Wait.idle();
		images();
		assertEquals(pic.getString(R.string.pic_author_txt, "Pia Lu"), text(pic, R.id.pic_author));
		Bitmap shown = ((BitmapDrawable) ((ImageView) pic.findViewById(R.id.pic_image)).getDrawable()).getBitmap();
		// The width of 40 shows the image was not rescaled. The centre pixel at (20, 15) is
		// checked with loose bounds (red above 200, green below 60) because JPEG does not keep
		// exact colours.
		assertEquals(40, shown.getWidth());
		int px = shown.getPixel(20, 15);
		assertTrue(Color.red(px) > 200 && Color.green(px) < 60);

		// A new process, with no images in memory, fetches an unreadable cached copy again.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Core.getInstance().selPic.url.getBytes())));
		File cached = new File(Environment.getExternalStorageDirectory(), Core.FOLDER_NAME + "/Downloads/Cache/" + md5);
		cached.getParentFile().mkdirs();
		// Three bytes are not a decodable image, so the cache must not serve this file as it
		// stands.
		Files.write(cached.toPath(), new byte[] { 1, 2, 3 });
		// Clearing the static memory map and resetting bInited makes the next load rescan the
		// disk, as a freshly started process would.
		Field mem = MyDiskCache.class.getDeclaredField("mem_cache"), scanned = MyDiskCache.class.getDeclaredField("bInited");
		mem.setAccessible(true);
		((Map<?, ?>) mem.get(null)).clear();
		scanned.setAccessible(true);
		scanned.setBoolean(null, false);
		StartScreen again = start(true);
		images();
		// The strip still gets a drawable, so the unreadable cached copy was fetched again rather
		// than shown or left empty.
		assertNotNull(((ImageView) ((LinearLayout) again.findViewById(R.id.linearis)).getChildAt(0)).getDrawable());
	}
}
