/*
 * Robolectric tests that open the editor (MainActivity) on a 200 px frame written to external
 * storage and drive its toolbox. Each tool click is checked for the screen it starts. That screen
 * is then built from the same intent and clicked through, and its result is fed back to the
 * editor. Outcomes are read from pixels of MainActivity.dw's bitmap. Before each test, ownership
 * and server info are cleared and the static dw is reset; after each test, back is pressed and the
 * activity is destroyed.
 */
package layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import DataHelpers.GoodsHelper;

import SerializableCore.frameInfo;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import pritanor.EffectManager;
import pritanor.FrameCanvas;

import tortevan.es.hd.R;
import tortevan.es.hd.Wait;

/** Texts, stickers, effects and bokeh, driven through the editor's buttons and screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorObjectsTest {
	/**
	 * Pure red and blue. pickColour finds them as view tags in the colour dialog, and count
	 * compares canvas pixels against them.
	 */
	private static final int RED = 0xFFFF0000;
	private static final int BLUE = 0xFF0000FF;
	// cell centres of the photo's 4 px checker, inside the frame's window
	private static final int[][] POINTS = { { 30, 30 }, { 34, 30 }, { 102, 102 }, { 170, 170 } };

	private ActivityController<MainActivity> editor;
	private MainActivity main;

	@Before
	public void openEditor() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Empty ownership and cleared server info make every paid good start locked, which the
		// sticker test relies on.
		GoodsHelper.getInstance(app).setOwned(new HashMap<String, String>());
		GoodsHelper.getInstance(app).clearServerInfo();
		// a 200 px frame: a grey border round a transparent window
		Bitmap frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// Writing 0 with setPixel makes a pixel fully transparent. The window covers x and y from
		// 10 to 189, leaving a 10 px dark grey border.
		frame.eraseColor(Color.DKGRAY);
		for (int y = 10; y < 190; y++)
			for (int x = 10; x < 190; x++)
				frame.setPixel(x, y, 0);
		// The file takes the name from the frame record and goes under Downloads/0, where the
		// editor is expected to load it from.
		frameInfo free = MainActivityTest.frame(0);
		save(frame, new File(Environment.getExternalStorageDirectory(),
				app.getString(R.string.folder_name) + "/Downloads/0/" + free.name));
		// dw is static, so without this the canvas left by an earlier test would carry into this
		// one.
		MainActivity.dw = null;
		Intent i = new Intent(app, MainActivity.class).putExtra("frame_info", free);
		editor = Robolectric.buildActivity(MainActivity.class, i).setup();
		main = editor.get();
		Wait.idle();
	}

	@After
	public void leaveEditor() {
		// back on the editor page drops the canvas; destroying unhooks the toolbox listeners
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		editor.pause().stop().destroy();
		// Ownership is emptied again so that goods marked owned in the sticker test do not reach
		// the next test.
		GoodsHelper.getInstance(main).setOwned(new HashMap<String, String>());
	}

	private static void save(Bitmap b, File f) throws Exception {
		// Missing folders are created first. PNG at quality 100 keeps exact pixels and the
		// transparent window.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** A red and blue checker of 4 px cells, picked from the gallery (REQUEST_GALLERY). */
	private void addPhoto() throws Exception {
		Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// Cells alternate by the parity of x/4 + y/4. For example, (30,30) is cell (7,7), sum 14,
		// giving E03030; (34,30) is cell (8,7), sum 15, giving 3030C0. This is why POINTS hits
		// both colours.
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++)
				photo.setPixel(x, y, ((x / 4 + y / 4) % 2 == 0) ? 0xFFE03030 : 0xFF3030C0);
		File f = new File(main.getCacheDir(), "photo.png");
		save(photo, f);
		// onActivityResult is called directly with a file URI and the gallery request code, which
		// is the route a picker's result takes.
		main.onActivityResult(FrameCanvas.REQUEST_GALLERY, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		Wait.idle();
	}

	private Intent clickTool(int action, Class<?> screen) {
		// Tool buttons are looked up by integer tag. Robolectric records the started activity
		// without launching it, so the intent is returned for the test to build the screen itself.
		main.findViewById(R.id.toolbox).findViewWithTag(action).performClick();
		Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	private void giveBack(Intent request, Activity screen) {
		// Copies the screen's own result code and intent back to the editor as the answer to the
		// request intent, as if that screen had finished.
		shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		Wait.idle();
	}

	/** The top bar as drawn on the screen, once the progress panel's slide has run its course. */
	private static Bitmap topBar(Activity a) {
		Animation slide = a.findViewById(R.id.progressPanel).getAnimation();
		if (slide != null) slide.setStartTime(-60000); // a minute before any drawing time
		View root = a.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		View bar = a.findViewById(R.id.topPanel);
		int[] at = new int[2];
		bar.getLocationInWindow(at);
		// getLocationInWindow gives the bar's top-left corner in the decor view's coordinates, so
		// cropping the full-window drawing there yields just the bar.
		return Bitmap.createBitmap(screen, at[0], at[1], bar.getWidth(), bar.getHeight());
	}

	/**
	 * Largest per-channel difference, ignoring alpha. Example: E03030 against FF0000 gives max(31,
	 * 48, 48) = 48.
	 */
	private static int diff(int a, int b) {
		return Math.max(Math.abs(Color.red(a) - Color.red(b)),
				Math.max(Math.abs(Color.green(a) - Color.green(b)), Math.abs(Color.blue(a) - Color.blue(b))));
	}

	private static boolean isGrey(int c) {
		// Compares the colour with the grey at its own red level, so it passes only when green and
		// blue are each within 3 of red.
		return diff(c, Color.rgb(Color.red(c), Color.red(c), Color.red(c))) < 4;
	}

	private static int count(int colour) {
		// Scans the whole canvas, so it measures how much of a colour is drawn anywhere. A pixel
		// counts when every channel is within 60 of the colour.
		Bitmap b = MainActivity.dw.getBitmap();
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (diff(b.getPixel(x, y), colour) < 60)
					n++;
		return n;
	}

	private void pickColour(CreateTextActivity t, int colour) {
		t.findViewById(R.id.text_color_btn).performClick();
		// The dialog's content holds a panel whose children include swatches tagged by colour. The
		// panel's last child is clicked after the swatch to accept the choice.
		ViewGroup picker = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		picker.findViewWithTag(colour).performClick();
		picker.getChildAt(picker.getChildCount() - 1).performClick();
	}

	@Test
	public void textIsAddedOverTheFrameAndEditRecoloursIt() {
		// Tool 1101 starts a new text, so the request carries no params to edit.
		Intent open = clickTool(1101, CreateTextActivity.class);
		assertFalse(open.hasExtra("params"));
		// an empty text is not given back
		CreateTextActivity t = Robolectric.buildActivity(CreateTextActivity.class, open).setup().get();
		// the size label reads on the screen's background
		TextView size = (TextView) ((ViewGroup) t.findViewById(R.id.text_size_bar).getParent()).getChildAt(0);
		// The label colour must differ by more than 100 on some channel from the background of the
		// screen's first content child.
		int bg = ((ColorDrawable) ((ViewGroup) t.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getColor();
		assertTrue(diff(size.getCurrentTextColor(), bg) > 100);
		t.findViewById(R.id.text_ok).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(t).getResultCode());

		t = Robolectric.buildActivity(CreateTextActivity.class, open).setup().get();
		((EditText) t.findViewById(R.id.text_edit)).setText("Text");
		pickColour(t, RED);
		t.findViewById(R.id.text_ok).performClick();
		giveBack(open, t);
		// More than 20 red pixels shows the text was drawn in the picked colour.
		assertTrue(count(RED) > 20);

		// Tool 1401 edits the current text, and the screen comes up holding the old string. After
		// recolouring, no red pixel may remain, which shows the text is redrawn rather than a
		// second one added.
		Intent edit = clickTool(1401, CreateTextActivity.class);
		t = Robolectric.buildActivity(CreateTextActivity.class, edit).setup().get();
		assertEquals("Text", ((EditText) t.findViewById(R.id.text_edit)).getText().toString());
		pickColour(t, BLUE);
		t.findViewById(R.id.text_ok).performClick();
		giveBack(edit, t);
		assertEquals(0, count(RED));
		assertTrue(count(BLUE) > 20);
	}

	@Test
	public void freeStickerIsPlacedAndPaidOneLeadsToTheStore() {
		Intent open = clickTool(1102, StickerActivity.class);
		StickerActivity s = Robolectric.buildActivity(StickerActivity.class, open).setup().get();
		LinearLayout types = (LinearLayout) s.findViewById(R.id.sticker_types);
		GridView grid = (GridView) s.findViewById(R.id.sticker_grid);
		// The second entry of the types row must carry the sticker_1_type label.
		assertEquals(s.getString(R.string.sticker_1_type), ((Button) types.getChildAt(1)).getText().toString());
		// type 1 is the sticker good, not bought
		types.getChildAt(1).performClick();
		Wait.idle();
		// A locked sticker shows its lock. Tapping it starts the store, and the sticker screen
		// must not finish.
		assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.sticker_lock).getVisibility());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals(StoreActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertFalse(s.isFinishing());

		types.getChildAt(0).performClick();
		Wait.idle();
		// The first sticker of type 0 needs no purchase. Feeding its result back must put red at
		// the canvas centre (100,100).
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		giveBack(open, s);
		assertTrue(diff(MainActivity.dw.getBitmap().getPixel(100, 100), RED) < 10);
		// it deletes like a photo
		main.findViewById(R.id.toolbox).findViewWithTag(1502).performClick();
		// After tool 1502 deletes the sticker, the centre reads white.
		assertTrue(diff(MainActivity.dw.getBitmap().getPixel(100, 100), Color.WHITE) < 10);

		// once the sticker good is owned its stickers unlock
		HashMap<String, String> owned = new HashMap<String, String>();
		// An owned map holding the goods_3 id is what unlocks type 1; only the key is used here
		// and the value is left empty.
		owned.put(main.getString(R.string.goods_3_id), "");
		GoodsHelper.getInstance(main).setOwned(owned);
		s = Robolectric.buildActivity(StickerActivity.class, open).setup().get();
		((LinearLayout) s.findViewById(R.id.sticker_types)).getChildAt(1).performClick();
		Wait.idle();
		grid = (GridView) s.findViewById(R.id.sticker_grid);
		assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.sticker_lock).getVisibility());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// Picking an unlocked sticker of type 1 returns that type in the result's "type" extra.
		assertEquals(1, shadowOf(s).getResultIntent().getIntExtra("type", -1));
	}

	@Test
	public void grayscaleChangesThePhotoAndUndoBringsItBack() throws Exception {
		addPhoto();
		Bitmap before = MainActivity.dw.getBitmap();
		Intent open = clickTool(1203, EffectsActivity.class);
		// the photo's copy can't be written: the screen gives up, and works once it can
		File temp = new File(Environment.getExternalStorageDirectory(), main.getString(R.string.folder_name) + "/Temp");
		// A plain file named Temp keeps the Temp folder from being created. The effects screen
		// then cannot write its copy and sets result code -3.
		assertTrue(temp.createNewFile());
		EffectsActivity e = Robolectric.buildActivity(EffectsActivity.class, open).setup().get();
		Wait.idle();
		assertEquals(-3, shadowOf(e).getResultCode());
		assertTrue(temp.delete());
		e = Robolectric.buildActivity(EffectsActivity.class, open).setup().get();
		Wait.idle();
		Button grey = (Button) e.findViewById(R.id.toolbox).findViewWithTag(EffectManager.EFFECT_GRAYSCALE);
		// The grayscale button's top drawable is a preview of the effect, so its centre pixel must
		// itself be grey.
		Bitmap icon = ((BitmapDrawable) grey.getCompoundDrawables()[1]).getBitmap();
		assertTrue(isGrey(icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2)));
		// The bar is captured before the effect so it can be compared with the bar after the
		// progress panel has slid away.
		Bitmap bar = topBar(e);
		grey.performClick();
		Wait.idle();
		// the progress panel has gone: the top bar shows as before the effect
		assertTrue(topBar(e).sameAs(bar));
		e.findViewById(R.id.confirm_btn).performClick();
		assertTrue(e.isFinishing());
		Bitmap shown = MainActivity.dw.getBitmap();
		// Each checker point must end up grey and differ by more than 50 on some channel from the
		// red or blue it had before.
		for (int[] p : POINTS) {
			assertTrue(isGrey(shown.getPixel(p[0], p[1])));
			assertTrue(diff(shown.getPixel(p[0], p[1]), before.getPixel(p[0], p[1])) > 50);
		}

		// A new effects screen on the same request offers undo. Undo restores the photo as it was
		// before the effect and finishes the screen.
		e = Robolectric.buildActivity(EffectsActivity.class, open).setup().get();
		Wait.idle();
		e.findViewById(R.id.undo_btn).performClick();
		Wait.idle();
		assertTrue(e.isFinishing());
		// the cached original is a JPEG
		shown = MainActivity.dw.getBitmap();
		for (int[] p : POINTS)
			assertTrue(diff(shown.getPixel(p[0], p[1]), before.getPixel(p[0], p[1])) < 12);
	}

	@Test
	public void bokehKeepsTheTappedPointSharpAndBlursAFarOne() throws Exception {
		addPhoto();
		Bitmap before = MainActivity.dw.getBitmap();
		Intent open = clickTool(1206, BokehActivity.class);
		BokehActivity b = Robolectric.buildActivity(BokehActivity.class, open).setup().get();
		Wait.idle();
		ImageView img = (ImageView) b.findViewById(R.id.bokeh_img);
		float[] p = { 30, 30 };
		// The bitmap point (30,30) is mapped through the image matrix to view coordinates and
		// shifted by the padding, where the drawable is placed. Only an ACTION_UP is sent as the
		// tap.
		img.getImageMatrix().mapPoints(p);
		img.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
				p[0] + img.getPaddingLeft(), p[1] + img.getPaddingTop(), 0));
		Wait.idle();
		b.findViewById(R.id.bokeh_ok).performClick();
		Wait.idle();
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		Bitmap shown = MainActivity.dw.getBitmap();
		// the tapped point and one a few pixels off stay sharp
		assertTrue(diff(shown.getPixel(30, 30), before.getPixel(30, 30)) < 12);
		assertTrue(diff(shown.getPixel(38, 38), before.getPixel(38, 38)) < 12);
		// (170,170) lies far from the tap and must change by more than 50, showing blur there.
		assertTrue(diff(shown.getPixel(170, 170), before.getPixel(170, 170)) > 50);
	}
}
