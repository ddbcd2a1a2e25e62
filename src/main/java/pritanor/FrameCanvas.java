package pritanor;

import SerializableCore.frameInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.FileUriExposedException;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import interfaces.ISaveCallBack;
import interfaces.ITouchCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import tortevan.es.hd.R;

/**
 * The editor's working field: the base colour, the photos under the frame, the frame, and texts
 * and stickers over it. Objects live in frame coordinates (pixels of the frame image); the view
 * shows the frame fitted and centred, fScale screen pixels per frame pixel.
 * Touches come from the parent (MainActivity forwards its root view's events to onTouch).
 */
public class FrameCanvas extends View implements ITouchCallBack
{
	public static final int REQUEST_GALLERY = 300;
	public static final int REQUEST_CAMERA = 301;

	/**
	 * Bounds for the scale a two-finger gesture can set. addPhoto and AddObj set scales without
	 * these bounds.
	 */
	private static final float MIN_SCALE = 0.2f;
	private static final float MAX_SCALE = 6.2f;

	/**
	 * The selected object, or null.
	 */
	public static BaseDrawable selectedWhole = null;

	private Context contex;
	private Bitmap frame = null;
	private int frameW = 0;
	private int frameH = 0;
	/**
	 * Screen pixels per frame pixel, with offX/offY as the frame's top-left in the view. recalc
	 * sets them; they stay 1 and 0 until both a frame and a view size are known.
	 */
	private float fScale = 1;
	private float offX = 0;
	private float offY = 0;
	private int baseColor = Color.WHITE;

	/**
	 * List order is draw order: photos under the frame, oldest first, then overlays above it.
	 * findObject walks both lists in reverse so the topmost object wins.
	 */
	private ArrayList<BaseDrawable> photos = new ArrayList<BaseDrawable>();
	private ArrayList<BaseDrawable> overlays = new ArrayList<BaseDrawable>();

	private BaseDrawable savedSelection = null;
	/**
	 * Every edit sets this back to null, so a share writes a fresh file instead of reusing an
	 * outdated one.
	 */
	private String savedName = null;
	private LoadFrameThread frameLoader = null;
	private AlertDialog pickDialog = null;

	private Paint basePaint = new Paint();
	private Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Paint selPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// touch state
	private static final int GESTURE_NONE = 0;
	private static final int GESTURE_MOVE = 1;
	private static final int GESTURE_ZOOM = 2;
	private int gesture = GESTURE_NONE;
	/**
	 * Stays true only while a single finger has moved no farther than touchSlop from downX/downY.
	 */
	private boolean tapCandidate = false;
	private boolean tapOnEmpty = false;
	private boolean zoomed = false;
	private float downX;
	private float downY;
	/**
	 * Pointer ids, not indexes, because indexes shift when another finger goes up.
	 */
	private int movePointer;
	private float lastX;
	private float lastY;
	private int zoomP0;
	private int zoomP1;
	/**
	 * These values are taken when the zoom starts. Every move applies its change relative to them,
	 * not to the last event, so errors do not pile up.
	 */
	private float startDist;
	private float startAngle;
	private float startScale;
	private float startRotation;
	private float startMidX;
	private float startMidY;
	private float startFocusX;
	private float startFocusY;
	private int touchSlop;

	public FrameCanvas(Context context)
	{
		super(context);
		contex = context;
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		selPaint.setStyle(Paint.Style.STROKE);
		selPaint.setColor(0xFF33B5E5);
		// 2 dp, for example 6 px at density 3.
		selPaint.setStrokeWidth(2*context.getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Rebinds the canvas to a new activity (the canvas outlives a recreated one).
	 */
	public void setContext(Context context)
	{
		contex = context;
		// The dialog belongs to the old activity's window, so it is dropped with it.
		if (pickDialog != null)
		{
			pickDialog.dismiss();
			pickDialog = null;
		}
		for (BaseDrawable obj : photos) obj.setContext(context);
		for (BaseDrawable obj : overlays) obj.setContext(context);
	}

	private String appFolder()
	{
		return Environment.getExternalStorageDirectory()+File.separator+contex.getString(R.string.folder_name)+File.separator;
	}

	/**
	 * Loads the downloaded image of the frame (Downloads/<type>/<name> in the app's folder).
	 */
	public void Init(ProgressBar progress, frameInfo info)
	{
		// A cancelled task never reaches onPostExecute, so an old load cannot replace the newer
		// frame. onCancelled recycles the old load's bitmap.
		if (frameLoader != null) frameLoader.cancel(false);
		frameLoader = null;
		savedName = null;
		// A null info stops any load but keeps the current frame.
		if (info == null) return;
		// For example, type 2 and name "a.png" give <app folder>/Downloads/2/a.png.
		String path = appFolder()+"Downloads"+File.separator+String.valueOf(info.frameType)+File.separator+info.name;
		frameLoader = new LoadFrameThread(progress, path);
		frameLoader.execute("");
	}

	public int getBaseColor()
	{
		return baseColor;
	}

	public void SetBaseColor(int color)
	{
		baseColor = color;
		invalidate();
	}

	public float getFScale()
	{
		return fScale;
	}

	/**
	 * Size a picked photo is decoded to: it then covers the frame at the frame's own resolution.
	 */
	public float calcSizeForPhoto()
	{
		// For example, a 1200x1800 frame gives 1800.
		if (frame != null) return Math.max(frameW, frameH);
		return Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
	}

	/**
	 * Drops every object and the frame.
	 */
	public void Clear()
	{
		if (frameLoader != null) frameLoader.cancel(false);
		frameLoader = null;
		if (pickDialog != null)
		{
			pickDialog.dismiss();
			pickDialog = null;
		}
		// The toolbox is reset only when something was selected.
		boolean hadSelection = selectedWhole != null;
		selectedWhole = null;
		savedSelection = null;
		savedName = null;
		// Objects are recycled and then dropped; none may be used afterwards.
		for (BaseDrawable obj : photos) obj.Recycle();
		for (BaseDrawable obj : overlays) obj.Recycle();
		photos.clear();
		overlays.clear();
		if (frame != null) frame.recycle();
		frame = null;
		frameW = 0;
		frameH = 0;
		gesture = GESTURE_NONE;
		if (hadSelection) UIController.getInstance().prepareButtons(null);
		invalidate();
	}

	/**
	 * Puts a photo under the frame, covering the frame's window, and selects it.
	 */
	public void addPhoto(BaseDrawable obj)
	{
		if (obj == null) return;
		if (frame != null)
		{
			// Covers the frame on both axes. For example, a 1000x800 frame and a 500x500 photo
			// give max(2, 1.6) = 2, so the photo is 1000x1000.
			obj.setScale(Math.max((float)frameW/obj.width, (float)frameH/obj.height));
			obj.setFocus(frameW/2f, frameH/2f);
		}
		photos.add(obj);
		savedName = null;
		select(obj);
	}

	/**
	 * Adds an object: photos go under the frame, texts and stickers over it, in the middle, and
	 * shrunk to fit when larger than the frame.
	 */
	public void AddObj(BaseDrawable obj)
	{
		if (obj == null) return;
		if (obj.getType() == BaseDrawable.DrawableType.FRAME_PIC || obj.getType() == BaseDrawable.DrawableType.FRAME_PIC_LOCK)
		{
			addPhoto(obj);
			return;
		}
		if (frame != null)
		{
			// For example, a 1000x800 frame gives maxSide 640, so a sticker 800 wide at scale 1 is
			// set to scale 0.8.
			float maxSide = 0.8f*Math.min(frameW, frameH);
			float side = Math.max(obj.width, obj.height)*obj.getScale();
			if (side > maxSide) obj.setScale(obj.getScale()*maxSide/side);
			obj.setFocus(frameW/2f, frameH/2f);
			// The text's bitmap is remade at its new scale.
			if (obj instanceof TextObject) ((TextObject)obj).REDRAWUpdate();
		}
		overlays.add(obj);
		savedName = null;
		select(obj);
	}

	private void select(BaseDrawable obj)
	{
		selectedWhole = obj;
		UIController.getInstance().prepareButtons(obj);
		invalidate();
	}

	private void remove(BaseDrawable obj)
	{
		photos.remove(obj);
		overlays.remove(obj);
		// Keeps restoreSelection from selecting a recycled object.
		if (savedSelection == obj) savedSelection = null;
		if (selectedWhole == obj) select(null);
		obj.Recycle();
		invalidate();
	}

	/**
	 * Remembers the selection and clears it, so the picture is previewed without it.
	 */
	public void saveSelection()
	{
		savedSelection = selectedWhole;
		if (selectedWhole != null) select(null);
	}

	/**
	 * Selects again what saveSelection remembered. Back in the editor the picture may change,
	 * so the saved name is forgotten.
	 */
	public void restoreSelection()
	{
		savedName = null;
		BaseDrawable obj = savedSelection;
		savedSelection = null;
		// The object may have been removed, or the canvas cleared, since saveSelection.
		if (obj != null && (photos.contains(obj) || overlays.contains(obj))) select(obj);
	}

	/**
	 * Path of the picture written by the last Save, null when it has not been saved since it
	 * was last edited.
	 */
	public String getSavedName()
	{
		return savedName;
	}

	private void drawContent(Canvas c)
	{
		basePaint.setColor(baseColor);
		// The base colour shows through wherever neither a photo nor the frame covers.
		c.drawRect(0, 0, frameW, frameH, basePaint);
		for (BaseDrawable obj : photos)
		{
			obj.updateMatrix();
			// a photo clears what is under it, so each is drawn in a layer of its own
			int sc = c.saveLayer(0, 0, frameW, frameH, null);
			obj.Draw(c);
			c.restoreToCount(sc);
		}
		// The frame goes over the photos, so they show only through its transparent parts.
		c.drawBitmap(frame, 0, 0, framePaint);
		for (BaseDrawable obj : overlays)
		{
			obj.updateMatrix();
			obj.Draw(c);
		}
	}

	/**
	 * The composed picture at the frame's resolution, or null while there is no frame.
	 */
	public Bitmap getBitmap()
	{
		if (frame == null) return null;
		// A new bitmap owned by the caller; ExportThread recycles it after writing.
		Bitmap res = Bitmap.createBitmap(frameW, frameH, Bitmap.Config.ARGB_8888);
		drawContent(new Canvas(res));
		return res;
	}

	/**
	 * Writes the picture as a JPEG and calls back with its path.
	 * @param share - false: a new file in the app's folder (the gallery), remembered as the saved
	 * name; true: the saved file when there is one, else Temp/share.jpg
	 * @param best - quality 100 when true, 90 when false
	 */
	public void export(ProgressBar progress, boolean share, ISaveCallBack cb, boolean best)
	{
		// The saved file is reused only if it still exists; otherwise Temp/share.jpg is written.
		if (share && savedName != null && new File(savedName).exists())
		{
			if (cb != null) cb.onSave(savedName);
			return;
		}
		Bitmap pic = getBitmap();
		// Without a frame nothing is written and the callback is not called.
		if (pic == null) return;
		String path;
		if (share)
			path = appFolder()+"Temp"+File.separator+"share.jpg";
		else
		{
			// For example, frame_<millis>.jpg, then frame_<millis>_1.jpg, _2 and so on until the
			// name is free.
			path = appFolder()+"frame_"+System.currentTimeMillis()+".jpg";
			int n = 1;
			while (new File(path).exists())
				path = appFolder()+"frame_"+System.currentTimeMillis()+"_"+(n++)+".jpg";
		}
		// Only gallery saves become savedName. Temp/share.jpg is overwritten by the next share.
		new ExportThread(progress, pic, path, best ? 100 : 90, !share, cb).execute("");
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		recalc();
	}

	private void recalc()
	{
		int w = getWidth();
		int h = getHeight();
		// Before layout or before a frame exists, the old values stay; onPostExecute calls this
		// again.
		if (frame == null || w <= 0 || h <= 0) return;
		// For example, a 1080x1920 view and a 1200x1800 frame: min(0.9, 1.067) = 0.9, offX = 0,
		// offY = (1920-1620)/2 = 150.
		fScale = Math.min((float)w/frameW, (float)h/frameH);
		offX = (w-frameW*fScale)/2;
		offY = (h-frameH*fScale)/2;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (frame == null) return;
		int sc = canvas.save();
		canvas.translate(offX, offY);
		canvas.scale(fScale, fScale);
		// Parts of objects beyond the frame are hidden, as in getBitmap.
		canvas.clipRect(0, 0, frameW, frameH);
		drawContent(canvas);
		canvas.restoreToCount(sc);

		// The outline is drawn after the restore, in screen pixels, so its width does not scale
		// with fScale.
		BaseDrawable sel = selectedWhole;
		// The static field may hold an object that is not in this canvas's lists.
		if (sel != null && (photos.contains(sel) || overlays.contains(sel)))
		{
			float[] pts = {0, 0, sel.width, 0, sel.width, sel.height, 0, sel.height};
			// Maps the object's corners into frame coordinates; the loop then takes them to the
			// screen.
			sel.mtrx.mapPoints(pts);
			Path path = new Path();
			for (int i = 0; i < 4; i++)
			{
				float x = pts[2*i]*fScale+offX;
				float y = pts[2*i+1]*fScale+offY;
				if (i == 0) path.moveTo(x, y);
				else path.lineTo(x, y);
			}
			path.close();
			canvas.drawPath(path, selPaint);
		}
	}

	private float toFrameX(float x)
	{
		// Events arrive in the parent's coordinates, so the view's own position is removed first.
		// For example, with fScale 0.9 and no offsets, x 450 maps to 500.
		return (x-getLeft()-offX)/fScale;
	}

	private float toFrameY(float y)
	{
		return (y-getTop()-offY)/fScale;
	}

	/**
	 * Topmost object under the point: texts and stickers first, then photos, newest first.
	 */
	private BaseDrawable findObject(MotionEvent event, float fx, float fy)
	{
		for (int i = overlays.size()-1; i >= 0; i--)
			if (overlays.get(i).onTouch(event, fx, fy, true)) return overlays.get(i);
		for (int i = photos.size()-1; i >= 0; i--)
			if (photos.get(i).onTouch(event, fx, fy, true)) return photos.get(i);
		return null;
	}

	private boolean canMove()
	{
		return selectedWhole != null && !selectedWhole.isLocked();
	}

	private void startMove(MotionEvent event, int index)
	{
		movePointer = event.getPointerId(index);
		lastX = toFrameX(event.getX(index));
		lastY = toFrameY(event.getY(index));
		// With nothing selected, or a locked object, the pointer is recorded but nothing moves.
		gesture = canMove() ? GESTURE_MOVE : GESTURE_NONE;
	}

	private void startZoom(MotionEvent event, int a, int b)
	{
		zoomP0 = event.getPointerId(a);
		zoomP1 = event.getPointerId(b);
		float x0 = toFrameX(event.getX(a));
		float y0 = toFrameY(event.getY(a));
		float x1 = toFrameX(event.getX(b));
		float y1 = toFrameY(event.getY(b));
		startDist = (float)Math.hypot(x1-x0, y1-y0);
		startAngle = (float)Math.toDegrees(Math.atan2(y1-y0, x1-x0));
		startMidX = (x0+x1)/2;
		startMidY = (y0+y1)/2;
		// Callers check canMove first, so selectedWhole is not null here.
		startScale = selectedWhole.getScale();
		startRotation = selectedWhole.getRotation();
		startFocusX = selectedWhole.focusX;
		startFocusY = selectedWhole.focusY;
		gesture = GESTURE_ZOOM;
	}

	/**
	 * Touch from the parent view: a finger down selects the topmost object under it; one finger
	 * moves it, two scale and rotate it (not when locked); a tap where there is no object offers
	 * a photo from the gallery or the camera.
	 */
	public boolean onTouch(MotionEvent event)
	{
		if (frame == null) return false;
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
		{
			float fx = toFrameX(event.getX(0));
			float fy = toFrameY(event.getY(0));
			BaseDrawable hit = findObject(event, fx, fy);
			downX = event.getX(0);
			downY = event.getY(0);
			tapCandidate = true;
			// Only the frame rectangle counts as empty; taps in the margin around the fitted frame
			// offer nothing.
			tapOnEmpty = hit == null && fx >= 0 && fy >= 0 && fx <= frameW && fy <= frameH;
			zoomed = false;
			// Touching empty space deselects. An unchanged selection leaves the toolbox as it is.
			if (hit != selectedWhole) select(hit);
			startMove(event, 0);
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN:
			tapCandidate = false;
			// Uses the first two pointers by index, whichever finger went down last.
			if (canMove() && event.getPointerCount() >= 2) startZoom(event, 0, 1);
			break;
		case MotionEvent.ACTION_MOVE:
		{
			if (tapCandidate && Math.hypot(event.getX(0)-downX, event.getY(0)-downY) > touchSlop)
				tapCandidate = false;
			// The object may have been locked or removed mid-gesture.
			if (!canMove())
			{
				gesture = GESTURE_NONE;
				break;
			}
			if (gesture == GESTURE_MOVE)
			{
				int i = event.findPointerIndex(movePointer);
				// The tracked finger may no longer be in the event.
				if (i < 0) break;
				float fx = toFrameX(event.getX(i));
				float fy = toFrameY(event.getY(i));
				selectedWhole.setFocus(selectedWhole.focusX+fx-lastX, selectedWhole.focusY+fy-lastY);
				lastX = fx;
				lastY = fy;
				savedName = null;
				invalidate();
			}
			else if (gesture == GESTURE_ZOOM)
			{
				int i0 = event.findPointerIndex(zoomP0);
				int i1 = event.findPointerIndex(zoomP1);
				if (i0 < 0 || i1 < 0) break;
				float x0 = toFrameX(event.getX(i0));
				float y0 = toFrameY(event.getY(i0));
				float x1 = toFrameX(event.getX(i1));
				float y1 = toFrameY(event.getY(i1));
				float dist = (float)Math.hypot(x1-x0, y1-y0);
				float angle = (float)Math.toDegrees(Math.atan2(y1-y0, x1-x0));
				if (startDist > 0)
					selectedWhole.setScale(Math.max(MIN_SCALE, Math.min(MAX_SCALE, startScale*dist/startDist)));
				selectedWhole.setRotation(startRotation+angle-startAngle);
				// The object follows the fingers' midpoint by the distance it has moved since the
				// zoom started.
				selectedWhole.setFocus(startFocusX+(x0+x1)/2-startMidX, startFocusY+(y0+y1)/2-startMidY);
				// Text is re-rendered once, at ACTION_UP, not on every move.
				zoomed = true;
				savedName = null;
				invalidate();
			}
			break;
		}
		case MotionEvent.ACTION_POINTER_UP:
		{
			// the fingers left on the screen go on: two zoom, one moves
			int up = event.getActionIndex();
			int a = -1;
			int b = -1;
			for (int i = 0; i < event.getPointerCount(); i++)
			{
				// The lifting finger is still counted by getPointerCount in this event, so it is
				// skipped.
				if (i == up) continue;
				if (a < 0) a = i;
				else if (b < 0) b = i;
			}
			// Restarting from the current positions keeps the object from jumping.
			if (b >= 0 && canMove()) startZoom(event, a, b);
			else if (a >= 0) startMove(event, a);
			break;
		}
		case MotionEvent.ACTION_UP:
			// Fires only for one finger that went down on empty frame area and stayed within the
			// slop.
			if (tapCandidate && tapOnEmpty) offerPhotoSource();
			if (zoomed && selectedWhole instanceof TextObject)
			{
				((TextObject)selectedWhole).REDRAWUpdate();
				invalidate();
			}
			gesture = GESTURE_NONE;
			tapCandidate = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			gesture = GESTURE_NONE;
			tapCandidate = false;
			break;
		}
		return true;
	}

	/**
	 * Asks where the photo comes from: the gallery (request 300) or the camera (request 301,
	 * written to Temp/tmpPhoto.jpg, where MainActivity reads it).
	 */
	private void offerPhotoSource()
	{
		// Both the dialog and startActivityForResult need an Activity.
		if (!(contex instanceof Activity)) return;
		// A second tap does not stack dialogs.
		if (pickDialog != null && pickDialog.isShowing()) return;
		CharSequence[] items = {contex.getText(R.string.editor_from_gallery), contex.getText(R.string.editor_from_camera)};
		AlertDialog.Builder builder = new AlertDialog.Builder(contex);
		builder.setTitle(R.string.editor_add_photo);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog closes after an item is clicked, so it is no longer tracked.
				pickDialog = null;
				if (which == 0) pickFromGallery();
				else takePhoto();
			}
		});
		pickDialog = builder.show();
	}

	private void pickFromGallery()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startForResult(intent, REQUEST_GALLERY);
	}

	private void takePhoto()
	{
		File dir = new File(appFolder()+"Temp");
		dir.mkdirs();
		File file = new File(dir, "tmpPhoto.jpg");
		// Removes the old file, so what is read afterwards comes from this capture.
		if (file.exists()) file.delete();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startForResult(intent, REQUEST_CAMERA);
	}

	private void startForResult(Intent intent, int request)
	{
		try
		{
			((Activity)contex).startActivityForResult(intent, request);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(contex, R.string.editor_no_app, Toast.LENGTH_SHORT).show();
		}
		catch (FileUriExposedException e)
		{
			// systems that refuse file uris to other apps
			Toast.makeText(contex, R.string.editor_no_app, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Toolbox actions on the selected object (UIController's ids).
	 */
	@Override
	public void onTouch(int ID)
	{
		// Ids come in groups per action: flip, delete, lock, unlock.
		BaseDrawable obj = selectedWhole;
		if (obj == null) return;
		switch (ID)
		{
		case 1201:
		case 1504:
			obj.flip();
			savedName = null;
			invalidate();
			break;
		case 1204:
		case 1402:
		case 1502:
			savedName = null;
			// remove also deselects and recycles the object.
			remove(obj);
			break;
		case 1205:
		case 1403:
		case 1503:
			// Locking does not change the picture, so savedName stays.
			obj.setLocked(true);
			UIController.getInstance().prepareButtons(obj);
			invalidate();
			break;
		case 1601:
		case 1602:
		case 1603:
			obj.setLocked(false);
			UIController.getInstance().prepareButtons(obj);
			invalidate();
			break;
		default:
			break;
		}
	}

	/**
	 * Decodes the frame image, at most 2048 pixels a side.
	 */
	public class LoadFrameThread extends AsyncTask<String, Integer, Bitmap>
	{
		private ProgressBar progress;
		private String path;

		public LoadFrameThread(ProgressBar progress, String path)
		{
			this.progress = progress;
			this.path = path;
			if (progress != null) progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Bitmap doInBackground(String... params)
		{
			try
			{
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// The first pass reads only the size, without allocating pixels.
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, opt);
				// A missing or unreadable file gives null and the load-error toast.
				if (opt.outWidth <= 0 || opt.outHeight <= 0) return null;
				int sample = 1;
				while (Math.max(opt.outWidth, opt.outHeight)/sample > 2048) sample *= 2;
				opt = new BitmapFactory.Options();
				opt.inSampleSize = sample;
				opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
				return BitmapFactory.decodeFile(path, opt);
			}
			catch (OutOfMemoryError e)
			{
				// Running out of memory is reported as a load error.
				return null;
			}
		}

		@Override
		protected void onCancelled(Bitmap res)
		{
			if (res != null) res.recycle();
		}

		@Override
		protected void onPostExecute(Bitmap res)
		{
			if (progress != null) progress.setVisibility(View.INVISIBLE);
			// Cleared only if no newer load has replaced this one.
			if (frameLoader == this) frameLoader = null;
			if (res == null)
			{
				Toast.makeText(contex, R.string.editor_load_error, Toast.LENGTH_SHORT).show();
				return;
			}
			// Objects keep their frame coordinates across frame changes.
			if (frame != null) frame.recycle();
			frame = res;
			frameW = res.getWidth();
			frameH = res.getHeight();
			recalc();
			invalidate();
		}
	}

	/**
	 * Writes the picture as a JPEG off the main thread.
	 */
	public class ExportThread extends AsyncTask<String, Integer, Boolean>
	{
		private ProgressBar progress;
		private Bitmap pic;
		private String path;
		private int quality;
		private boolean keepName;
		private ISaveCallBack callBack;

		public ExportThread(ProgressBar progress, Bitmap pic, String path, int quality, boolean keepName, ISaveCallBack cb)
		{
			this.progress = progress;
			this.pic = pic;
			this.path = path;
			this.quality = quality;
			this.keepName = keepName;
			callBack = cb;
			if (progress != null) progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			FileOutputStream out = null;
			try
			{
				File file = new File(path);
				// The Temp folder may not exist yet.
				file.getParentFile().mkdirs();
				out = new FileOutputStream(file);
				boolean ok = pic.compress(Bitmap.CompressFormat.JPEG, quality, out);
				// Closing inside the try means a failed close returns false; finally closes only
				// after an earlier failure.
				out.close();
				out = null;
				return ok;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
			finally
			{
				try
				{
					if (out != null) out.close();
				}
				catch (Exception e)
				{
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean ok)
		{
			if (progress != null) progress.setVisibility(View.INVISIBLE);
			// The bitmap from getBitmap is recycled whether or not the write succeeded.
			pic.recycle();
			if (!ok)
			{
				Toast.makeText(contex, R.string.editor_save_error, Toast.LENGTH_SHORT).show();
				return;
			}
			if (keepName) savedName = path;
			if (callBack != null) callBack.onSave(path);
		}
	}
}
