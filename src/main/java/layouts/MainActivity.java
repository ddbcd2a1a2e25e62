/*
 * An Android activity hosts a two-page editor: the first page shows a FrameCanvas where text,
 * stickers and photos are added, and the second previews the rendered bitmap with save, share,
 * publish and home buttons. The canvas sits in a static field so it outlives activity recreation;
 * onStart attaches it and the confirm panel to the layout and onStop detaches them again. Results
 * from child activities (text editor, sticker picker, camera, gallery, frame chooser) arrive in
 * onActivityResult and become canvas objects through DrawableManager. Tool ids sent through
 * ITouchCallBack open a color dialog or a bottom seek-bar panel that scales or rotates the object
 * UIController holds. Exported files are scanned into the gallery, shared, or uploaded once a
 * session exists.
 */
package layouts;

import DataHelpers.GoodsHelper;
import DataHelpers.StickersHelper;

import SerializableCore.frameInfo;
import SerializableCore.stickerInfo;

import UIwidgets.HaxxFlipper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.HitBuilders.AppViewBuilder;
import com.google.android.gms.analytics.Tracker;
import com.viewpagerindicator.LinePageIndicator;

import core.Core;

import pritanor.ActionButtonInfo;
import pritanor.BaseDrawable;
import pritanor.BaseDrawable.DrawableType;
import pritanor.DrawableManager;
import pritanor.FrameCanvas;
import pritanor.SamplePagerAdapter;
import pritanor.TextObject;
import pritanor.TextParams;
import pritanor.UIController;

import interfaces.ICommandDoneCallback;
import interfaces.IDrawableCreationCallBack;
import interfaces.ISaveCallBack;
import interfaces.ITouchCallBack;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import net.margaritov.preference.colorpicker.ColorPickerDialog;
import net.margaritov.preference.colorpicker.ColorPickerDialog.OnColorChangedListener;

import org.codechimp.apprater.AppRater;

import tortevan.es2.R;

import tools.DownloadManager;
import tools.FileChecker;
import tools.GAnalyticsHelper;
import tools.SettingsHolder;

public class MainActivity extends Activity implements  OnTouchListener,OnClickListener,ITouchCallBack,MediaScannerConnectionClient{

	/**
	 * Read once in onCreate from the configuration; it picks the paged or the scrolling preview
	 * button layout and whether page flips slide horizontally or vertically.
	 */
	private boolean isPortrait=true;
	/**
	 * True only while the bottom adjust panel is attached to rootView; every path that removes the
	 * panel clears it, so onStart and onStop add or remove the panel only when it is actually
	 * shown.
	 */
	private boolean isScrollerVisible=false;
	
	private LayoutInflater inflator;
	private RelativeLayout scroller;
	private RelativeLayout confirmPanel;
	private RelativeLayout topContainer;
	private RelativeLayout rootView;
	private RelativeLayout previewToolbox;
	private ImageViewTouch previewImage;
	/**
	 * Static so the same canvas and its objects survive a configuration change; the seek-bar
	 * listeners also reach it as MainActivity.dw.
	 */
	public static FrameCanvas dw;
	private ProgressBar topProgressBar;
	private ProgressBar previewTopProgressBar;
	private HaxxFlipper  flipper;
	
	/**
	 * The UI_, TOOL_ and SCROLLER_ ids arrive through onTouch(int) from UIController; the MENU_
	 * ids and RATE_ME are stored as button tags and read back in onClick.
	 */
	private static final int UI_TOOL_CANCEL=1100;
	private static final int TOOL_COLOR=1103;
	private static final int MENU_SAVE=1701;
	private static final int MENU_SHARE=1702;
	private static final int MENU_PUBLISH=1703;
	private static final int MENU_HOME=1704;
	private static final int RATE_ME=1705;
	private static final int SCROLLER_SIZER=1801;	
	private static final int SCROLLER_ROTATE=1802;
	
	/**
	 * Set when the confirm button opens the preview and cleared after a successful upload;
	 * fillPreviewButtons adds the publish button only while it is true.
	 */
	private boolean readyToPublish=false;
	private frameInfo currentFrame=null;
	
	/**
	 * Kept in a field so onDestroy can dismiss a dialog that is still open.
	 */
	private ColorPickerDialog colorDialog=null;
	
	 private Animation flip_in_from_right;
	    private Animation flip_out_to_left;
		private Animation flip_out_to_right;
		private Animation flip_in_from_left;
		private Animation flip_in_from_top;
		private Animation flip_out_to_top;
		private Animation flip_out_to_bottom;
		private Animation flip_in_from_bottom;
	
	
	/**
	 * Uploads the exported file when Core reports a signed session. Otherwise it opens a session
	 * and calls itself again from the callback with the same path, so the upload starts once
	 * sign-in completes. On success readyToPublish is cleared and the buttons are rebuilt, which
	 * drops the publish button; an exception thrown by uploadPicture shows an error toast.
	 */
	private void startUpload(final String path)
	{
		if (Core.getInstance().isSigned())
		{
		try {
			Core.getInstance().uploadPicture(this, path, new ICommandDoneCallback() {
				
				@Override
				public void onCommandDone() {
	            	Toast.makeText(MainActivity.this,R.string.success_upload, Toast.LENGTH_SHORT).show();
	            	readyToPublish=false;
	            	fillPreviewButtons();
				}
			});
		} catch (Exception e) {
        	Toast.makeText(MainActivity.this,R.string.error_upload, Toast.LENGTH_SHORT).show();
		}
		}
		else
		{
			// sign in first, then retry the upload
			Core.getInstance().openSession(new ICommandDoneCallback() {
				
				
				@Override
				public void onCommandDone() {
					startUpload(path);
				}
			});
			
			
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, so this comes before any
		// layout work.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.layout_container);
		
		// One screen view is sent per creation, with the class name as the screen name.
		Tracker t=GAnalyticsHelper.getInstance(this).getTracker();
		t.setScreenName(this.getClass().getName());
		t.send(new AppViewBuilder().build());
		FileChecker.Init(this);
		SettingsHolder.getInstance(this);
		isPortrait=getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT;

		// Has to run before any flip, because flipNext and flipPrevious read these animation
		// fields.
		LoadAnimation();
		
		flipper = (HaxxFlipper) findViewById(R.id.viewFlipper1);
		flipper.setDisplayedChild(0);
		
		inflator = LayoutInflater.from(this);
		rootView = (RelativeLayout) findViewById(R.id.root);
		topContainer = (RelativeLayout) findViewById(R.id.topContainer);
		// Inflated without a parent because onStart adds it to topContainer and onStop removes it,
		// on every start and stop.
		confirmPanel = (RelativeLayout) inflator.inflate(R.layout.upper_bar, null);
		topProgressBar=(ProgressBar) confirmPanel.findViewById(R.id.top_progress);
		previewTopProgressBar=(ProgressBar) findViewById(R.id.preview_top_progress);
		previewImage=(ImageViewTouch) findViewById(R.id.preview_img);
		previewToolbox=(RelativeLayout)findViewById(R.id.preview_toolbox);
		ImageButton do_preview_btn=(ImageButton) confirmPanel.findViewById(R.id.confirm_btn);
		// The selection is saved before the preview is shown. The flip happens only when the
		// canvas has a bitmap, and readyToPublish is set before the buttons are built so the
		// publish button is included.
		do_preview_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				dw.saveSelection();
				if (dw.getBitmap()!=null)
				{
					readyToPublish=true;
					fillPreviewButtons();
					previewImage.setImageBitmap(dw.getBitmap());
					flipNext();
				}
				
			}
		});
		
		
		ImageButton do_frames_btn=(ImageButton) confirmPanel.findViewById(R.id.frames_btn);
		do_frames_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				
				// Request code 302 is matched in onActivityResult, which clears the canvas and
				// re-initializes it with the chosen frame.
				Intent engineIntent = new Intent(MainActivity.this, FrameChooseLayout.class);
				startActivityForResult(engineIntent, 302);
				
			}
		});
		
		
		// UIController is initialized before any listener is registered with it below.
		UIController.getInstance().init(this, findViewById(R.id.toolbox),rootView);
		
		
		// the canvas is static and survives recreation; only rebind the context then. A new
		// launch (no saved state) drops the last work and loads the intent's frame.
		if (dw==null || savedInstanceState==null)
		{
			if (dw!=null) dw.Clear();
			dw=new FrameCanvas(this);
			// The frame comes from the launching intent's frame_info extra; Init also gets the
			// progress bar that lives in the confirm panel.
			frameInfo frameInfo=(frameInfo)getIntent().getSerializableExtra("frame_info");
			dw.Init(topProgressBar,frameInfo);
			
		}
		else
		{
			// Only the context is rebound here; the objects already on the canvas are kept.
			dw.setContext(this);
		}
		
		// Every touch on the root view goes to the canvas through onTouch(View, MotionEvent).
		rootView.setOnTouchListener(this);
		
		UIController.getInstance().AddButtonListner(dw);
		
		// Registering the activity is what lets tool ids reach onTouch(int).
		UIController.getInstance().AddButtonListner(this);
		

		ImageButton preview_undo_bnt=(ImageButton) findViewById(R.id.preview_undo_btn);
		// Undo in the preview flips back and then calls restoreSelection, which pairs with the
		// saveSelection call in the confirm handler.
		preview_undo_bnt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				flipPrevious();
				dw.restoreSelection();
			}
		});
		
		
		// The rating prompt is triggered only when GoodsHelper does not report isolated mode.
		if (!GoodsHelper.getInstance(this).isIsolated())
		{
			AppRater.app_launched(this);
		}
		if (savedInstanceState!=null)
		{
		    // Restores the page saved in onSaveInstanceState; when that page is 1, onStart
		    // rebuilds the preview image and buttons.
		    int cupage=savedInstanceState.getInt("view_num");
		    flipper.setDisplayedChild(cupage);
		}
		
		
	}
	
	 @Override
	 public void onSaveInstanceState(Bundle savedInstanceState) {
		 // The displayed page index is read back under the same key in onCreate.
		 savedInstanceState.putInt("view_num", flipper.getDisplayedChild());
		 super.onSaveInstanceState(savedInstanceState);
	 }
	
	
	/**
	 * Home and share are always present, publish only while readyToPublish is set, and save only
	 * while the canvas has no saved name. previewToolbox is emptied first, so calling this again
	 * replaces the old buttons instead of adding more.
	 */
	private void fillPreviewButtons()
	{
		
		ArrayList<ActionButtonInfo> buttons=new ArrayList<ActionButtonInfo>();
		buttons.add(new ActionButtonInfo(R.string.home_txt,R.drawable.home_btn,MENU_HOME));
		buttons.add(new ActionButtonInfo(R.string.share_txt,R.drawable.share_btn,MENU_SHARE));
		
		if (readyToPublish)
		buttons.add(new ActionButtonInfo(R.string.publish_txt,R.drawable.publish_btn,MENU_PUBLISH));
		
		if (dw.getSavedName()==null)
		buttons.add(new ActionButtonInfo(R.string.save_txt,R.drawable.save_btn,MENU_SAVE));
		
		previewToolbox.removeAllViews();
		
		
		final float scale = getResources().getDisplayMetrics().density;
		// dp are converted to pixels with rounding: at density 2.0, 70dp gives 140.5, which
		// becomes 140 px, and the 2dp margin gives 4 px.
		int px =  (int) (70 * scale + 0.5f);
		int margin=(int) ( 2 * scale + 0.5f);
		
		
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(px, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.leftMargin=margin;
		buttonParams.topMargin=margin;
		buttonParams.rightMargin=margin;
		buttonParams.bottomMargin=margin;
		
		{
		
		if (isPortrait)
		{
			List<View> pages=new ArrayList<View>();
			
			RelativeLayout mainCont=new RelativeLayout(this);
			RelativeLayout.LayoutParams ret_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
			mainCont.setLayoutParams(ret_params);
			LinearLayout curPanel=new LinearLayout(this);
			RelativeLayout.LayoutParams panel_Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			panel_Params.addRule(RelativeLayout.CENTER_IN_PARENT);
			curPanel.setLayoutParams(panel_Params);
			mainCont.addView(curPanel);
			
			int width=getResources().getDisplayMetrics().widthPixels;
			
			int buttonQuantifer=1;
			
			
			// how many buttons fit on one page
			while((px+2*margin)*(buttonQuantifer+1)<width)
			{
				buttonQuantifer++;
			}
			
			for (int i=0;i<buttons.size();i++)
			{
				// A new page starts every buttonQuantifer buttons, but never at index 0. With a
				// count of 2 and four buttons, the pages hold buttons 0–1 and 2–3.
				if (i%buttonQuantifer==0 && i>0)
				{
					pages.add(mainCont);
					mainCont=new RelativeLayout(this);
					mainCont.setLayoutParams(ret_params);
					 curPanel=new LinearLayout(this);
					 curPanel.setLayoutParams(panel_Params);
					mainCont.addView(curPanel);
				}
				Button newButton=(Button)inflator.inflate(R.layout.tool_button, null);
				newButton.setLayoutParams(buttonParams);
				newButton.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(buttons.get(i).icon_id), null, null);
				newButton.setText(getText(buttons.get(i).text_id));
				// The tag carries the action id that onClick casts back to Integer.
				newButton.setTag(buttons.get(i).action_id);
				newButton.setOnClickListener(this);
				// Each button slides up 100 px over 200 ms and keeps its final position.
				Animation animation = new TranslateAnimation(0.0f, 0.0f, 100.0f, 0.0f);
	        	animation.setDuration(200);
	        	animation.setFillAfter(true);
	        	newButton.setAnimation(animation);
				curPanel.addView(newButton);
				

				
			}
			
			// Adds the last, possibly partial page; since mainCont is created before the loop,
			// there is always at least one page.
			pages.add(mainCont);
			
			SamplePagerAdapter adapter = new SamplePagerAdapter(pages);
			
			
			RelativeLayout rel=(RelativeLayout) inflator.inflate(R.layout.tool_pager, null);
			
			ViewPager viewPager=(ViewPager) rel.findViewById(R.id.pager);
			viewPager.setAdapter(adapter);
			viewPager.setCurrentItem(0);
			LinePageIndicator mTitleIndicator=(LinePageIndicator) rel.findViewById(R.id.indicator);
			mTitleIndicator.setViewPager(viewPager);
			mTitleIndicator.setCurrentItem(0);
			
			previewToolbox.addView(rel);
			
			// Returning here skips the landscape layout below.
			return;
		}
		
		
		
		// In landscape all buttons go into one scrolling container instead of pages.
		ScrollView  toolScroller=(ScrollView) inflator.inflate(R.layout.tool_scroller, null);
		
		LinearLayout btnCont=(LinearLayout)toolScroller.findViewById(R.id.btn_container);
		
		for (int i=0;i<buttons.size();i++)
		{
		Button newButton=(Button)inflator.inflate(R.layout.tool_button, null);
		newButton.setLayoutParams(buttonParams);
		newButton.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(buttons.get(i).icon_id), null, null);
		newButton.setText(getText(buttons.get(i).text_id));
		newButton.setTag(buttons.get(i).action_id);
		newButton.setOnClickListener(this);
		Animation animation = new TranslateAnimation(0.0f, 0.0f, 100.0f, 0.0f);
    	animation.setDuration(200);
    	animation.setFillAfter(true);
    	newButton.setAnimation(animation);
		btnCont.addView(newButton);
		}
		previewToolbox.addView(toolScroller);
		}
		
	}
	
	
	@Override
	protected void onStart() {
		
		// dw can be null after back or home has cleared it; the canvas and the open adjust panel
		// are re-added here because onStop removed them.
		if (rootView!=null && dw!=null)
		{
		rootView.addView(dw); 
		if (isScrollerVisible) rootView.addView(scroller);
		}
		if (topContainer!=null && dw!=null)
		{
			topContainer.addView(confirmPanel);
		}
		switch (flipper.getDisplayedChild()) {
		case 0:
			break;
		case 1:
		{
			// The preview page's buttons and image are rebuilt because onStop emptied
			// previewToolbox.
			fillPreviewButtons();
			previewImage.setImageBitmap(dw.getBitmap());
			
		}
		
		default:
			break;
		}
		
		
		
		
		super.onStart();
	}
	
	
	@Override
	protected void onStop() {
		
		
			// Detaching the static canvas lets the next onStart, possibly on a new instance, add
			// it again; Android refuses to add a view that still has a parent.
			rootView.removeView(dw);
			topContainer.removeView(confirmPanel);
			if (isScrollerVisible) rootView.removeView(scroller);
			DownloadManager.getInstance(this).dismissDialog();
			previewToolbox.removeAllViews();
		super.onStop();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		Uri mImageCaptureUri = null;
		switch (requestCode) {
		// An objid of -1 means a new TextObject at the canvas's current scale; any other id
		// updates the existing object held by DrawableManager and redraws it.
		case UIController.ACTIVITY_CREATETEXT:
			if (resultCode == RESULT_OK && data!=null)
			{
				
				TextParams par=data.getParcelableExtra("params");
				int obj=data.getIntExtra("objid", -1);
				
				if (obj==-1)
				{
					dw.AddObj(new TextObject(par, this,dw.getFScale()));
				}
				else
				{
					((TextObject)DrawableManager.getInstance().getObject(obj)).updateParams(par);
					((TextObject)DrawableManager.getInstance().getObject(obj)).Update();
					dw.invalidate();
				}
			}
			break;
		case UIController.ACTIVITY_ADDSTICKER:
			if (resultCode == RESULT_OK && data!=null)
			{
				int type=data.getIntExtra("type", -1);
				int num=data.getIntExtra("num", -1);
				// Both extras must be present; the sticker is created asynchronously and the
				// callback adds it to the canvas.
				if (type!=-1 && num!=-1)
				{
					stickerInfo info=StickersHelper.getInstance(this).getSticker(type, num);
					if (info!=null)
					{
						DrawableManager.getInstance().createSticker(this,topProgressBar,info, new IDrawableCreationCallBack() {
							
							@Override
							public void onCreate(BaseDrawable bmp) {
								dw.AddObj(bmp);
							}
						},dw.getFScale());
						
					}
				}
			}
			break;
		case FrameCanvas.REQUEST_CAMERA:
			if (resultCode == RESULT_OK)
			{
				
				{
					// The photo is read from a fixed temp path made of the external storage
					// directory, the app folder name, Temp and tmpPhoto.jpg.
					String tempPhotoPath = Environment.getExternalStorageDirectory()
							+ File.separator + getString(R.string.folder_name) + File.separator + "Temp" + File.separator+"tmpPhoto.jpg";
					mImageCaptureUri = Uri.fromFile(new File(tempPhotoPath));
					
					// The target size from the canvas is passed to the loader, and the loaded
					// photo is added through addPhoto in the callback.
					float size=dw.calcSizeForPhoto();
					DrawableManager.getInstance().loadPhotoObj(this,topProgressBar, mImageCaptureUri, size,new IDrawableCreationCallBack() {
						
						@Override
						public void onCreate(BaseDrawable phObj) {
							dw.addPhoto(phObj);
						}
					},dw.getFScale());
				}
			}
			else return;
			break;
		case FrameCanvas.REQUEST_GALLERY:
			
			if (resultCode == RESULT_OK)
			{
				{
					
					// The gallery returns the chosen image's URI directly, so no temp path is
					// needed.
					mImageCaptureUri = data.getData();
					
					
					float size=dw.calcSizeForPhoto();
					
					DrawableManager.getInstance().loadPhotoObj(this,topProgressBar, mImageCaptureUri, size,new IDrawableCreationCallBack() {
						
						@Override
						public void onCreate(BaseDrawable phObj) {
							dw.addPhoto(phObj);
						}
					},dw.getFScale());
				
				}
			}
			else return;
			break;
			
		case 302:
			

			// A chosen frame clears the canvas, closes the adjust panel and re-initializes the
			// canvas with the returned frame_info.
			if (resultCode == RESULT_OK)
			{
				
				if (dw!=null) dw.Clear();
				if (isScrollerVisible)
				{
					rootView.removeView(scroller);
					isScrollerVisible=false;
				}
				
				frameInfo frameInfo=(frameInfo)data.getSerializableExtra("frame_info");
				dw.Init(topProgressBar,frameInfo);
			}
			
			
			
			
			break;
			
		default:
			break;
		}
		
		// Redraws after every result that reaches this point; cancelled camera and gallery results
		// returned earlier.
		if (dw!=null) dw.invalidate();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {


		// Returning true consumes the touch, so rootView keeps receiving the move and up events of
		// the same gesture.
		dw.onTouch(event);


		return true;
	}

	/**
	 * Only the back key is handled; other keys return false and fall to default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret=false;
	

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		{
			int id=flipper.getCurrentView().getId();
			
			// Leaving the editing page clears and nulls the static canvas so the next launch
			// builds a new one, and closes the adjust panel.
			if (id==R.id.main_wrk) 
			{
				if (dw!=null) dw.Clear();
				dw=null;
				if (isScrollerVisible)
				{
					rootView.removeView(scroller);
					isScrollerVisible=false;
				}
			}
			else if (id==R.id.preview_wrk) dw.restoreSelection(); 
			// finish runs only when flipPrevious finds no earlier page.
			if (!flipPrevious()) finish();
			ret=true;
			break;
		}
			
		}
		return ret;
	}
	
	private void LoadAnimation() {

		  
        flip_in_from_left = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_in_from_left);
         flip_in_from_right = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_in_from_right);
        flip_in_from_top= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_in_from_top);
        flip_in_from_bottom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_in_from_bottom);
        
  
         flip_out_to_left = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_out_to_left);
        flip_out_to_right = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_out_to_right);
        flip_out_to_top = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_out_to_top);
         flip_out_to_bottom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_out_to_bottom);
    }
	
	
	/**
	 * In portrait the pages slide horizontally and in landscape vertically; returns true when it
	 * flipped.
	 */
	public boolean flipNext()
	{
		boolean fl=false;
		if (flipper.getDisplayedChild()<flipper.getChildCount())
		{
			if (isPortrait)
			{
			flipper.setInAnimation(flip_in_from_right);
	        flipper.setOutAnimation(flip_out_to_left);
			}
			else
			{
				flipper.setInAnimation(flip_in_from_bottom);
		        flipper.setOutAnimation(flip_out_to_top);
			}
			flipper.showNext();
			
			
			fl=true;
		}
		
		return fl;
	}
	
	
	
	/**
	 * Returns false on the first page, which onKeyDown uses as the signal to finish.
	 */
	public boolean flipPrevious()
	{
		boolean fl=false;
		if (flipper.getDisplayedChild()>0)
		{
			if (isPortrait)
			{
			flipper.setInAnimation(flip_in_from_left);
	        flipper.setOutAnimation(flip_out_to_right);
			}
			else
			{
				flipper.setInAnimation(flip_in_from_top);
		        flipper.setOutAnimation(flip_out_to_bottom);
			}
			flipper.showPrevious();
			
			
			fl=true;
		}
		
		return fl;
	}

	@Override
	public void onClick(View v) {
		// Each menu branch logs an analytics click event before acting.
		Tracker t=GAnalyticsHelper.getInstance(this).getTracker();
		
		switch ((Integer)v.getTag()) {
		

		case MENU_SAVE:
		{
			t.send(new HitBuilders.EventBuilder()
			.setCategory(getResources().getString(R.string.ga_event_category_frame_engine))
			.setAction(getResources().getString(R.string.ga_event_action_click_base))
			.setLabel(getResources().getString(R.string.ga_event_label_main_save_btn))
			.build());
			
			
			// When the export finishes, the saved path is handed to the media scanner and a toast
			// confirms the save.
			dw.export(previewTopProgressBar,false, new ISaveCallBack() {
				
				@Override
				public void onSave(String path) {
					AddFileToGallery(path);
					Toast.makeText(MainActivity.this, R.string.was_saved, Toast.LENGTH_SHORT).show();
					
				}
			},true);
			
			
			// The pressed save button is removed from its panel right after the export starts.
			LinearLayout lt=(LinearLayout) v.getParent();
			lt.removeView(v);
			break;
		}
		case MENU_SHARE:
		{
			t.send(new HitBuilders.EventBuilder()
			.setCategory(getResources().getString(R.string.ga_event_category_frame_engine))
			.setAction(getResources().getString(R.string.ga_event_action_click_base))
			.setLabel(getResources().getString(R.string.ga_event_label_main_share_btn))
			.build());
			
			dw.export(previewTopProgressBar,true, new ISaveCallBack() {
				
				@Override
				public void onSave(String path) {
					// The exported file is sent as a file URI with ACTION_SEND and a JPEG type
					// through a chooser; NEW_TASK is set on the share intent.
					Uri screenshotUri = Uri.parse("file://"+path);
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, screenshotUri);
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
					shareIntent.setType("image/jpeg");
					Intent i=Intent.createChooser(shareIntent, getString(R.string.send_title));
					if (!i.getClass().equals(MainActivity.class)) startActivity(i);
					
				}
			},true);
			
			
			break;
		}
		case MENU_PUBLISH:
		{
			
			t.send(new HitBuilders.EventBuilder()
			.setCategory(getResources().getString(R.string.ga_event_category_frame_engine))
			.setAction(getResources().getString(R.string.ga_event_action_click_base))
			.setLabel(getResources().getString(R.string.ga_event_label_main_publish_btn))
			.build());
			
			dw.export(previewTopProgressBar,true, new ISaveCallBack() {
				
				@Override
				public void onSave(String path) {
					// Publishing exports first and then uploads the resulting path; the button is
					// then removed like the save button.
					startUpload(path);
					
				}
			},false);
			
			
			LinearLayout lt=(LinearLayout) v.getParent();
			lt.removeView(v);
			break;
		}
		case MENU_HOME:
		{

			
			t.send(new HitBuilders.EventBuilder()
			.setCategory(getResources().getString(R.string.ga_event_category_frame_engine))
			.setAction(getResources().getString(R.string.ga_event_action_click_base))
			.setLabel(getResources().getString(R.string.ga_event_label_main_home_btn))
			.build());
			
			// Home restores the selection, resets the pages, releases the preview bitmap, then
			// clears and nulls the static canvas before finishing.
			dw.restoreSelection();
			flipper.setDisplayedChild(0);
			previewImage.setImageBitmap(null);
			
			dw.Clear();
			dw=null;
			finish();
			break;
		}
		
		case RATE_ME:
		{
			// Opens this package's page in the store app.
			Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+getPackageName()));
            startActivity(marketIntent);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onTouch(int ID) {
		Tracker t=GAnalyticsHelper.getInstance(this).getTracker();
		
		
		switch (ID) {
		case UI_TOOL_CANCEL:
		{
			// Cancel only closes the adjust panel when one is attached.
			if (isScrollerVisible)
			{
				rootView.removeView(scroller);
				isScrollerVisible=false;
			}
			break;
		}
		case TOOL_COLOR:
			
			t.send(new HitBuilders.EventBuilder()
			.setCategory(getResources().getString(R.string.ga_event_category_frame_engine))
			.setAction(getResources().getString(R.string.ga_event_action_click_base))
			.setLabel(getResources().getString(R.string.ga_event_label_main_color_btn))
			.build());
			
			// The dialog starts at the canvas's current base color, and each change is applied to
			// the canvas at once.
			colorDialog=new ColorPickerDialog(MainActivity.this, dw.getBaseColor());
			colorDialog.setOnColorChangedListener(new OnColorChangedListener() {
				@Override
				public void onColorChanged(int color) {
					dw.SetBaseColor(color);
				}
			});
			colorDialog.show();
			
			break;
		case SCROLLER_SIZER:
		{
			
			
			// Any open panel is replaced by a freshly inflated one aligned to the bottom. Its
			// listeners are attached only in onAnimationEnd, after the 400 ms slide-in.
			if (isScrollerVisible)
			{
				rootView.removeView(scroller);
				
			}
			scroller=(RelativeLayout) inflator.inflate(R.layout.tool_picker, null);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)scroller.getLayoutParams();
		    if (params == null)
		    {
		    	 params = new RelativeLayout.LayoutParams(
		            RelativeLayout.LayoutParams.MATCH_PARENT,
		            RelativeLayout.LayoutParams.WRAP_CONTENT);
		    }
		    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		    scroller.setLayoutParams(params);
			isScrollerVisible=true;
			rootView.addView(scroller);
			
			AnimationListener alistn =new AnimationListener() {
            	
            	@Override
            	public void onAnimationStart(Animation animation) {
            		
            	}
            	
            	@Override
            	public void onAnimationRepeat(Animation animation) {
            		
            	}
            	
            	@Override
            	public void onAnimationEnd(Animation animation) {
            		scroller.findViewById(R.id.apply_adjust_btn).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							isScrollerVisible=false;
							rootView.removeView(scroller);
							
						}
					});
            		
            		SeekBar sb2 = (SeekBar) scroller.findViewById(R.id.seekBar1);
            		// progress p stands for scale (p+20)/100
            		sb2.setMax(600);

            		if (UIController.getInstance().getObject()!=null)
            		{
            			// Inverse of the mapping: a scale of 1.0 gives progress 80. Below 0.2 the
            			// value turns negative and is clamped to 0, and setProgress clamps
            			// anything above 600 (scale 6.2).
            			float scale=UIController.getInstance().getObject().getScale()*100-20;
            			if (scale<0) scale=0;
                		sb2.setProgress((int)scale);
                		sb2.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
        					
        					@Override
        					public void onStopTrackingTouch(SeekBar seekBar) {
        						// Text objects get their full redraw once, when the drag ends,
        						// rather than on each progress step.
        						if (UIController.getInstance().getObject()!=null  && UIController.getInstance().getObject().getType()==DrawableType.TEXT)
		        	        	{
		        	        		((TextObject)UIController.getInstance().getObject()).REDRAWUpdate();
		        	        	}
        						
        					}
        					
        					@Override
        					public void onStartTrackingTouch(SeekBar seekBar) {
        						
        					}
        					
        					@Override
        					public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
        						
        						
        						// Progress 0 gives scale 0.2, progress 80 gives 1.0, progress 600
        						// gives 6.2.
        						float scale=(progress+20)/100.0f;
        						
        						if (UIController.getInstance().getObject()!=null) 
        						{
        							UIController.getInstance().getObject().setScale(scale);
                					MainActivity.dw.invalidate();
        						}
    
        					}
        				});
            		}
            	}
            };
			
			Animation animation = new TranslateAnimation(0.0f, 0.0f, 100.0f, 0.0f);
	    	animation.setDuration(400);
	    	animation.setFillAfter(true);
	    	animation.setAnimationListener(alistn);
	    	scroller.setAnimation(animation);
			
			break;
		}
		// Same panel setup as the size tool, but the listeners are attached right away instead of
		// after the animation.
		case SCROLLER_ROTATE:
		{
			
			if (isScrollerVisible)
			{
				rootView.removeView(scroller);
				
			}
			scroller=(RelativeLayout) inflator.inflate(R.layout.tool_picker, null);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)scroller.getLayoutParams();
		    if (params == null)
		    {
		    	 params = new RelativeLayout.LayoutParams(
		            RelativeLayout.LayoutParams.MATCH_PARENT,
		            RelativeLayout.LayoutParams.WRAP_CONTENT);
		    }
		    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		    scroller.setLayoutParams(params);
			isScrollerVisible=true;
			rootView.addView(scroller);
			
			Animation animation = new TranslateAnimation(0.0f, 0.0f, 100.0f, 0.0f);
	    	animation.setDuration(400);
	    	animation.setFillAfter(true);
	    	scroller.setAnimation(animation);
	    	
	    	scroller.findViewById(R.id.apply_adjust_btn).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					isScrollerVisible=false;
					rootView.removeView(scroller);
				}
			});
			SeekBar sb = (SeekBar) scroller.findViewById(R.id.seekBar1);
			// progress 0..360 stands for rotation -180..180
			sb.setMax(360);

			if (UIController.getInstance().getObject()!=null)
			{
				// A rotation of 45 gives progress 225; setProgress clamps values outside 0..360.
				sb.setProgress((int)(UIController.getInstance().getObject().getRotation()+180));
				sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
						
						float rot=progress-180;
						if (UIController.getInstance().getObject()!=null) 
						{
						UIController.getInstance().getObject().setRotation(rot);
						MainActivity.dw.invalidate();
						}
					}
				});
			}
	    	
			break;
		}
		
		default:
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Dismisses an open color dialog so its window does not outlive the activity, drops the
	 * callbacks registered with UIController in onCreate, and reports RESULT_CANCELED.
	 */
	@Override
	protected void onDestroy() {

		if (colorDialog!=null)
		{
			colorDialog.dismiss();
			colorDialog=null;
		}
		UIController.getInstance().clearCallBacks();
		
		setResult(Activity.RESULT_CANCELED);
		
		super.onDestroy();
	}
	

    /**
     * A new connection is made for each file and is disconnected and nulled in onScanCompleted.
     */
    private MediaScannerConnection mediaScaner;
	/**
	 * The path is stored for onMediaScannerConnected, which scans it once. The field is set
	 * before connect is called, since connect may call onMediaScannerConnected at once.
	 */
	public void AddFileToGallery(String file_name)
	{
		fileToAddGal=file_name;
		mediaScaner = new MediaScannerConnection(this, this);
		mediaScaner.connect();
	}
	
	
	/**
	 * Cleared once the scan is requested so a later connection does not scan the same path again;
	 * if scanFile throws, the exception is ignored and the path stays set.
	 */
	private String fileToAddGal=null;
	@Override
	public void onMediaScannerConnected() {
		if (fileToAddGal!=null)
		{
			try
			{
			mediaScaner.scanFile(fileToAddGal, null);
			fileToAddGal=null;
			}
			catch (Exception e) {
			}
		}
	}
	@Override
	public void onScanCompleted(String path, Uri uri) {
		// The connection is closed after the first completed scan.
		if (mediaScaner!=null)
		{
			mediaScaner.disconnect();
			mediaScaner=null;
		}
	}
	
	
	/**
	 * A timer task that posts empty message 0 to its handler on each run and does nothing when the
	 * handler is null.
	 */
	class ChangeBackgroundThread extends TimerTask {

		private Handler handler;

		public ChangeBackgroundThread(Handler handler) {
			this.handler = handler;
		}

		public void run() {
			if (handler!=null) handler.sendEmptyMessage(0);
		}
	}
	
	
}
