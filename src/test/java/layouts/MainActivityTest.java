/*
 * Robolectric tests of the editor on a 100x100 red frame with a clear window and a half blue, half
 * green photo, both written to external storage before each test. Helpers turn frame coordinates
 * into screen touches using dw's scale and centring, open slider panels, and answer the source
 * list. Tests read dw's bitmap to check placing, flipping, turning, zooming, dragging, locking and
 * deleting a photo, as well as saving, listing, sharing, two-finger gestures and relaunching with
 * a new frame. Static UIController callbacks and the static dw are cleared first.
 */
package layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.GridView;
import android.widget.SeekBar;

import DataHelpers.FramesHelper;

import SerializableCore.frameInfo;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import pritanor.DrawableManager;
import pritanor.FrameCanvas;
import pritanor.PhotoObject;
import pritanor.UIController;
import tortevan.es.hd.R;
import tortevan.es.hd.Wait;

/** The editor on a 100x100 frame (red, window 20..80 clear) and a photo (left blue, right green). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	/**
	 * Pure colours. near passes when the summed channel distance is under 120.
	 */
	static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00, YELLOW = 0xFFFFFF00;
	/**
	 * The app folder on external storage: frames go under Downloads/0 and the photo under in.
	 */
	File app;
	File photo;

	@Before
	public void setUp() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// UIController and dw are static, so callbacks and the canvas from an earlier test are
		// cleared before each run.
		UIController.getInstance().clearCallBacks();
		if (MainActivity.dw != null) MainActivity.dw.Clear();
		MainActivity.dw = null;
		app = new File(Environment.getExternalStorageDirectory(), "TorteVan.es");
		Bitmap f = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		f.eraseColor(RED);
		// 3600 zeros, that is 60 by 60 transparent pixels, are written from (20,20). Pixels 20 to
		// 79 are cleared, leaving a red border 20 px wide.
		f.setPixels(new int[3600], 0, 60, 20, 20, 60, 60);
		png(f, new File(app, "Downloads/0/" + frame(0).name));
		Bitmap p = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		p.eraseColor(BLUE);
		Paint g = new Paint();
		g.setColor(GREEN);
		// Green covers x from 50 to 100, so the left half stays blue and the right half is green.
		new Canvas(p).drawRect(50, 0, 100, 100, g);
		photo = png(p, new File(app, "in/photo.png"));
	}

	static File png(Bitmap b, File f) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** A frame of the first type, as the frame chooser hands it on. */
	static frameInfo frame(int id) {
		// Every frame here is taken from type 0; the id picks one within it.
		return FramesHelper.getInstance(RuntimeEnvironment.getApplication()).getFrame(0, id);
	}

	static MainActivity open() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("frame_info", frame(0));
		MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		Wait.idle();
		UIController.getInstance().prepareButtons(null);
		return a;
	}

	static void near(String what, int want, int got) {
		int d = Math.abs(Color.red(want) - Color.red(got)) + Math.abs(Color.green(want) - Color.green(got))
				+ Math.abs(Color.blue(want) - Color.blue(got));
		assertTrue(what + " was " + Integer.toHexString(got), d < 120);
	}

	static void pixels(Bitmap b, int... xyColor) {
		// Arguments come in triples of x, y and colour; for example, pixels(b, 10, 10, RED) checks
		// one point.
		for (int i = 0; i < xyColor.length; i += 3)
			near("(" + xyColor[i] + "," + xyColor[i + 1] + ")", xyColor[i + 2], b.getPixel(xyColor[i], xyColor[i + 1]));
	}

	/** Finger events on the editor's root view, at frame coordinates (x, y of each finger). */
	static void touch(MainActivity a, int action, float... xy) {
		FrameCanvas dw = MainActivity.dw;
		float s = dw.getFScale();
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			// The 100 px frame is drawn scaled by s and centred, so frame x maps to (width -
			// 100*s)/2 + x*s. Example: width 500 and s 4 give 50 + 4x, so frame x 50 becomes
			// screen x 250. This holds only for a 100 px frame.
			pc[i].x = (dw.getWidth() - 100 * s) / 2 + xy[2 * i] * s;
			pc[i].y = (dw.getHeight() - 100 * s) / 2 + xy[2 * i + 1] * s;
		}
		// One event carries every finger, with pointer ids 0 to n-1. It goes to the root view so
		// the editor's own touch handling runs.
		a.findViewById(R.id.root).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, n, pp, pc,
				0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	static void drag(MainActivity a, float fx, float fy, float dx) {
		touch(a, MotionEvent.ACTION_DOWN, fx, fy);
		touch(a, MotionEvent.ACTION_MOVE, fx + dx, fy);
		touch(a, MotionEvent.ACTION_UP, fx + dx, fy);
	}

	/** Taps the empty canvas and picks an item of the offered source list. */
	static IntentForResult offer(MainActivity a, int item) {
		// A tap on an empty canvas offers the photo sources. The tests check, by request code,
		// that item 0 is the gallery and item 1 the camera.
		touch(a, MotionEvent.ACTION_DOWN, 50, 50);
		touch(a, MotionEvent.ACTION_UP, 50, 50);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(a).getNextStartedActivityForResult();
	}

	static void click(View box, int tag) {
		View b = box.findViewWithTag(tag);
		assertNotNull("button " + tag, b);
		b.performClick();
	}

	/** Opens a slider panel through its toolbox button and runs its slide-in to the end. */
	static SeekBar slider(MainActivity a, int tag) {
		click(a.findViewById(R.id.toolbox), tag);
		SeekBar sb = (SeekBar) a.findViewById(R.id.seekBar1);
		Animation in = ((View) sb.getParent()).getAnimation();
		long t = SystemClock.uptimeMillis();
		// The slide-in is stepped to time t and then to t + 1000 ms, so it reaches its end state
		// if it runs under a second. The looper then runs what was posted.
		in.getTransformation(t, new Transformation());
		in.getTransformation(t + 1000, new Transformation());
		ShadowLooper.idleMainLooper();
		return sb;
	}

	@Test
	public void galleryPhotoIsPlacedMovedTurnedLockedAndDeleted() throws Exception {
		MainActivity a = open();
		View box = a.findViewById(R.id.toolbox);
		FrameCanvas dw = MainActivity.dw;
		// Tool 1103 opens the base colour dialog. The yellow swatch is found by tag, and its
		// panel's last child accepts it.
		click(box, 1103);
		Dialog colors = ShadowDialog.getLatestDialog();
		View yellow = colors.getWindow().getDecorView().findViewWithTag(YELLOW);
		yellow.performClick();
		ViewGroup panel = (ViewGroup) yellow.getParent().getParent();
		panel.getChildAt(panel.getChildCount() - 1).performClick();
		assertEquals(YELLOW, dw.getBaseColor());
		// (10,10) lies in the red border; (50,50) lies in the window, which now shows the yellow
		// base.
		pixels(dw.getBitmap(), 10, 10, RED, 50, 50, YELLOW);

		IntentForResult pick = offer(a, 0);
		assertEquals(FrameCanvas.REQUEST_GALLERY, pick.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Wait.idle();
		PhotoObject ph = (PhotoObject) FrameCanvas.selectedWhole;
		assertEquals(ph, UIController.getInstance().getObject());
		// The photo fills the window, so (30,50) falls in its blue half and (70,50) in its green
		// half.
		pixels(dw.getBitmap(), 10, 10, RED, 30, 50, BLUE, 70, 50, GREEN);

		click(box, 1201); // flip
		pixels(dw.getBitmap(), 30, 50, GREEN, 70, 50, BLUE);
		slider(a, 1802).setProgress(270); // rotate +90: left half up
		assertEquals(90f, ph.getRotation(), 0.01f);
		pixels(dw.getBitmap(), 50, 30, GREEN, 50, 70, BLUE);
		slider(a, 1801).setProgress(30); // zoom 0.5: 25..75
		assertEquals(0.5f, ph.getScale(), 0.01f);
		// Points just outside the half-size photo, such as (22,50) and (76,30), show the yellow
		// base again.
		pixels(dw.getBitmap(), 22, 50, YELLOW, 50, 30, GREEN, 50, 70, BLUE, 76, 30, YELLOW);
		drag(a, 50, 40, 20); // to 45..95
		// After the 20 px drag, (40,50) lies left of the photo and shows the base. The column at
		// 76 now crosses the turned halves.
		pixels(dw.getBitmap(), 40, 50, YELLOW, 76, 30, GREEN, 76, 70, BLUE);

		click(box, 1205); // lock
		// Locking removes button 1205 from the toolbox, and 1603 unlocks.
		assertNull(box.findViewWithTag(1205));
		Bitmap before = dw.getBitmap();
		drag(a, 70, 40, -20);
		// While locked, a drag must leave the canvas identical. After unlocking, the same drag
		// moves the photo back by 20 px to 25..75.
		assertTrue(before.sameAs(dw.getBitmap()));
		click(box, 1603); // unlock
		drag(a, 70, 40, -20);
		pixels(dw.getBitmap(), 40, 35, GREEN, 76, 30, YELLOW);

		int id = ph.getID();
		click(box, 1204); // delete
		assertNull(FrameCanvas.selectedWhole);
		// Deleting also drops the object from DrawableManager by id and brings back the add-photo
		// button 1103.
		assertNull(DrawableManager.getInstance().getObject(id));
		assertNotNull(box.findViewWithTag(1103));
		pixels(dw.getBitmap(), 10, 10, RED, 30, 50, YELLOW, 70, 50, YELLOW);

		a.findViewById(R.id.frames_btn).performClick(); // another frame (302)
		IntentForResult frames = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(FrameChooseLayout.class.getName(), frames.intent.getComponent().getClassName());
		frameInfo next = frame(1);
		// The next frame is a blank 60x40 bitmap. The canvas takes its width, and (10,10) shows
		// the yellow base, which survives the frame change.
		png(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888), new File(app, "Downloads/0/" + next.name));
		shadowOf(a).receiveResult(frames.intent, Activity.RESULT_OK, new Intent().putExtra("frame_info", next));
		Wait.idle();
		assertEquals(60, dw.getBitmap().getWidth());
		pixels(dw.getBitmap(), 10, 10, YELLOW);
	}

	@Test
	public void cameraPhotoIsSavedListedSharedThenHome() throws Exception {
		MainActivity a = open();
		IntentForResult cam = offer(a, 1);
		assertEquals(FrameCanvas.REQUEST_CAMERA, cam.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
		Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(new File(app, "Temp/tmpPhoto.jpg").getPath(), out.getPath());
		// The camera writes to the EXTRA_OUTPUT file, so the photo is moved there before a result
		// that carries no data.
		assertTrue(photo.renameTo(new File(out.getPath())));
		shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, null);
		Wait.idle();
		assertTrue(FrameCanvas.selectedWhole instanceof PhotoObject);

		// A second picture, dated a minute earlier, gives the gallery two items with the new save
		// listed first.
		png(MainActivity.dw.getBitmap(), new File(app, "older.jpg")).setLastModified(System.currentTimeMillis() - 60000);
		// Registers MediaProvider under the media authority so that the save's scan request is
		// recorded in scanned.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		a.findViewById(R.id.confirm_btn).performClick();
		View box = a.findViewById(R.id.preview_toolbox);
		click(box, 1701); // save
		Wait.idle();
		assertEquals(a.getString(R.string.was_saved), ShadowToast.getTextOfLatestToast());
		// Once the picture is saved, the save button is gone from the preview toolbox.
		assertNull(box.findViewWithTag(1701));
		String saved = MainActivity.dw.getSavedName();
		assertEquals(saved, MediaProvider.scanned);
		Bitmap jpeg = BitmapFactory.decodeFile(saved);
		// The header must read as JPEG, and the picture keeps the red border and both photo
		// halves.
		assertEquals("image/jpeg", mimeType(saved));
		pixels(jpeg, 10, 10, RED, 90, 90, RED, 30, 50, BLUE, 70, 50, GREEN);

		GalleryAcivity g = Robolectric.buildActivity(GalleryAcivity.class).setup().get();
		GridView grid = (GridView) g.findViewById(R.id.gridview);
		// The gallery lists both pictures with the new save first, and a tap opens it with
		// ACTION_VIEW.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(saved, ((File) grid.getAdapter().getItem(0)).getPath());
		grid.performItemClick(null, 0, 0);
		Intent view = shadowOf(g).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(saved, view.getData().getPath());

		click(box, 1702); // share
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("file://" + saved), send.getParcelableExtra(Intent.EXTRA_STREAM));

		click(box, 1704); // home
		// Home clears the static dw and finishes the editor.
		assertNull(MainActivity.dw);
		assertTrue(a.isFinishing());
	}

	@Test
	public void twoFingersScaleAndTurnThePhoto() {
		MainActivity a = open();
		shadowOf(a).receiveResult(offer(a, 0).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Wait.idle();
		PhotoObject ph = (PhotoObject) FrameCanvas.selectedWhole;
		float scale = ph.getScale(), turn = ph.getRotation();
		touch(a, MotionEvent.ACTION_DOWN, 40, 50);
		// The second finger's down carries pointer index 1 shifted into the action.
		touch(a, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 40, 50, 60, 50);
		touch(a, MotionEvent.ACTION_MOVE, 30, 50, 70, 50); // twice as far apart
		// Moving the fingers from 20 apart to 40 apart doubles the scale and leaves the rotation
		// unchanged.
		assertEquals(2 * scale, ph.getScale(), 0.01f);
		assertEquals(turn, ph.getRotation(), 0.01f);
		touch(a, MotionEvent.ACTION_MOVE, 50, 30, 50, 70); // turned a quarter
		// The fingers stay 40 apart but the line between them turns from horizontal to vertical,
		// adding 90 degrees.
		assertEquals(90 + turn, ph.getRotation(), 0.01f);
		touch(a, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 50, 30, 50, 70);
		touch(a, MotionEvent.ACTION_UP, 50, 30);
		assertEquals(2 * scale, ph.getScale(), 0.01f);
		// Turned a quarter, blue sits above green along x 50.
		pixels(MainActivity.dw.getBitmap(), 50, 25, BLUE, 50, 75, GREEN);
	}

	@Test
	public void aNewLaunchAfterHomeShowsItsOwnFrame() throws Exception {
		Intent first = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("frame_info", frame(0));
		Robolectric.buildActivity(MainActivity.class, first).setup().pause().stop(); // the home key
		Wait.idle();
		frameInfo next = frame(1);
		png(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888), new File(app, "Downloads/0/" + next.name));
		// A second editor launched with a new frame_info must load that 60 px frame, even though
		// the first editor was only stopped.
		Robolectric.buildActivity(MainActivity.class, new Intent(first).putExtra("frame_info", next)).setup();
		Wait.idle();
		assertEquals(60, MainActivity.dw.getBitmap().getWidth());
	}

	/** Stands in for the system's media provider, which Robolectric lacks: keeps the file it is asked to scan. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * volatile, so a scan recorded on another thread is seen by the test.
		 */
		static volatile String scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Only the scan_file call is recorded, and every call returns an empty Bundle.
			if (method.equals("scan_file")) scanned = arg;
			return new Bundle();
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	static String mimeType(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// Decoding only the header fills outMimeType with the file's real format, whatever its
		// extension.
		BitmapFactory.decodeFile(path, o);
		return o.outMimeType;
	}
}
