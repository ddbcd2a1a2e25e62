/*
 * Shows a drawable chosen by the "DRID" intent extra and lets the user apply one effect to it from
 * a toolbox of preview buttons. onCreate looks the object up in DrawableManager and starts
 * saveBitmap; when that callback reports ID 0, the toolbox slides in and fillPreviews builds the
 * buttons. Each effect button carries its effect id as its tag, and onClick passes it to
 * applyEffect, swapping the preview bitmap when the callback fires. Undo and the back key both
 * call clearEffect and finish from its callback, while confirm finishes directly.
 */
package layouts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.viewpagerindicator.LinePageIndicator;

import pritanor.BaseDrawable;
import pritanor.DrawableManager;
import pritanor.EffectInfo;
import pritanor.EffectManager;
import pritanor.PhotoObject;
import pritanor.SamplePagerAdapter;

import interfaces.ITouchCallBack;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.List;

import tortevan.es2.R;

import tools.GAnalyticsHelper;

@SuppressLint("InflateParams")
public class EffectsActivity extends Activity implements OnClickListener {

	
	private ImageViewTouch imgView;
	/**
	 * Read once in onCreate from the current configuration; fillPreviews uses it to choose a paged
	 * toolbox for portrait or a scrolling one otherwise.
	 */
	private boolean isPortrait = true;
	private boolean isChanged = false;
	private RelativeLayout toolBox;
	private RelativeLayout topPanel;
	private RelativeLayout progressPanel;
	private ProgressBar progressBar;
	private ProgressBar rotateProgressBar;
	private LayoutInflater inflator;
	/**
	 * Effect id from the tag of the last effect button pressed; it is passed to applyEffect.
	 */
	private int curEffect = EffectManager.EFFECT_ORIGINAL;
	/**
	 * Object being edited, resolved from the "DRID" extra; every effect, clear and bitmap call in
	 * this class goes through it.
	 */
	private BaseDrawable curObject;
	/**
	 * Slides the progress panel 100 px upward over 200 ms; fillAfter keeps it at the end position
	 * instead of snapping back.
	 */
	private Animation horizHideAnimation;
	/**
	 * Reverse of the hide animation: the panel slides from 100 px above back into place.
	 */
	private Animation horizShowAnimation;

	/**
	 * Button tags for undo and confirm; onClick treats any tag other than these two as an effect
	 * id.
	 */
	private static final int UI_SERVICE_COMMAND_UNDO = -103;
	private static final int UI_SERVICE_COMMAND_OK = -104;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.effect_activity);
		
		Tracker t = GAnalyticsHelper.getInstance(this).getTracker();
		t.setScreenName(this.getClass().getName());
		t.send(new HitBuilders.AppViewBuilder().build());
		
		imgView = (ImageViewTouch) findViewById(R.id.previewImgView);
		topPanel =  (RelativeLayout) findViewById(R.id.topPanel);
		progressPanel = (RelativeLayout) findViewById(R.id.progressPanel);
		progressBar = (ProgressBar) findViewById(R.id.progressBar2);
		rotateProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
		toolBox = (RelativeLayout) findViewById(R.id.toolbox);

		horizHideAnimation = new TranslateAnimation(0.0f, 0.0f,	0.0f, -100.0f);
		horizHideAnimation.setDuration(200);
		horizHideAnimation.setFillAfter(true);
		
		horizShowAnimation = new TranslateAnimation(0.0f, 0.0f,	-100.0f, 0.0f);
		horizShowAnimation.setDuration(200);
		horizShowAnimation.setFillAfter(true);
		
		// A missing "DRID" extra arrives as -1 and ends the activity with result -2 before any
		// view is filled.
		int id = this.getIntent().getExtras().getInt("DRID", -1);
		if ( id == -1 ){
			this.setResult(-2);
			this.finish();
			return;
		}
		
		curObject = DrawableManager.getInstance().getObject(id);
		if (curObject == null ){
			this.setResult(-2);
			this.finish();
			return;
		}
		// Undo and confirm stay disabled and the toolbox hidden until saveBitmap reports back, so
		// no effect can be started before then.
		imgView.setImageBitmap(DrawableManager.getInstance().getObject(id).getBitmap());
        
		isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		inflator = LayoutInflater.from(this);
		
		ImageButton undoBtn = (ImageButton) findViewById(R.id.undo_btn);
		undoBtn.setTag( UI_SERVICE_COMMAND_UNDO );
		undoBtn.setOnClickListener(this);
		undoBtn.setEnabled(false);

		ImageButton confBtn = (ImageButton) findViewById(R.id.confirm_btn);
		confBtn.setTag( UI_SERVICE_COMMAND_OK );
		confBtn.setOnClickListener(this);
		confBtn.setEnabled(false);

		toolBox.setVisibility(View.INVISIBLE);
		((PhotoObject)curObject).saveBitmap(rotateProgressBar, new ITouchCallBack() {
			
			@Override
			public void onTouch(final int ID) {
				// ID 0 reveals the toolbox, sliding it up from 100 px below, and builds the
				// buttons; any other ID ends the activity with result -3.
				if (ID==0){
					toolBox.setVisibility(View.VISIBLE);
					final Animation ani = new TranslateAnimation(0.0f, 0.0f, 100.0f, 0.0f);
					ani.setDuration(200);
					ani.setFillAfter(true);
					toolBox.setAnimation(ani);
					findViewById(R.id.confirm_btn).setEnabled(true);
					findViewById(R.id.undo_btn).setEnabled(true);
					fillPreviews();
				} else {
					EffectsActivity.this.setResult(-3);
					EffectsActivity.this.finish();
				}
			}
		});
	}
	
	/**
	 * Rebuilds the toolbox from the effect list, one tool_button per effect, each sized 70 dp
	 * square with 2 dp margins and previewed at 55 dp. The toolbox is emptied first so a second
	 * call does not stack buttons. For example, at density 2.0 pixels = (int)(140 + 0.5) = 140,
	 * margin = (int)(4 + 0.5) = 4 and iconSize = 110.
	 */
	private void fillPreviews() {
		toolBox.removeAllViews();
		float scale = getResources().getDisplayMetrics().density;
	    int pixels = (int) (70 * scale + 0.5f);
	    int margin = (int) (2 * scale + 0.5f);
	    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(pixels, pixels);
	    buttonParams.leftMargin = margin;
	    buttonParams.topMargin = margin;
	    buttonParams.rightMargin = margin;
	    buttonParams.bottomMargin = margin;
	    int iconSize = (int) (55 * scale);
	    ArrayList<EffectInfo> btns = EffectManager.getInstance(this).getEffectsList();
	    
	    if ( isPortrait ){
	    	List<View> pages = new ArrayList<View>();
	    	RelativeLayout mainCont = new RelativeLayout(this);
	    	RelativeLayout.LayoutParams ret_params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    	mainCont.setLayoutParams(ret_params);
	    	LinearLayout curPanel = new LinearLayout(this);
	    	RelativeLayout.LayoutParams panel_Params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    	panel_Params.addRule(RelativeLayout.CENTER_IN_PARENT);
	    	curPanel.setLayoutParams(panel_Params);
	    	mainCont.addView(curPanel);
	    	int width = getResources().getDisplayMetrics().widthPixels;
	    	// number of buttons that fit on one page across the screen width
	    	int buttonQuantifer = 1;
	    	// Each slot takes 2 margins plus the button; with 148 px slots on a 1080 px screen the
	    	// loop stops at 7, since 8 × 148 = 1184 is not below 1080.
	    	while ((margin * 2 + pixels) * (buttonQuantifer + 1) < width){
	    		buttonQuantifer++;
	    	}
	    	for (int i = 0; i < btns.size(); i++) {
	    		
	    		// Every buttonQuantifer-th button starts a new page with its own centered panel;
	    		// with 7 per page, 10 effects give pages of 7 and 3. The layout params objects are
	    		// shared by every page.
	    		if ( i % buttonQuantifer == 0 && i > 0 ){
	    			pages.add(mainCont);
	    			mainCont = new RelativeLayout(this);
	    	    	mainCont.setLayoutParams(ret_params);
	    	    	curPanel = new LinearLayout(this);
	    	    	curPanel.setLayoutParams(panel_Params);
	    	    	mainCont.addView(curPanel);
	    		}
	    		Button newButton = (Button) inflator.inflate(R.layout.tool_button, null);
	    	    newButton.setLayoutParams(buttonParams);
	    	    newButton.setVisibility(View.INVISIBLE);
	    	    EffectManager.getInstance(this).createPreview(newButton,
	    	    		curObject, iconSize, btns.get(i).effect_id);
	    	    
	    	    newButton.setText(getText(btns.get(i).text_id));
	    		newButton.setTag(btns.get(i).effect_id);
	    		newButton.setOnClickListener(this);
	    		curPanel.addView(newButton);
	    	}
	    	// The last page is added after the loop because the loop only adds a page when the
	    	// next one starts.
	    	pages.add(mainCont);
	    	
	    	final SamplePagerAdapter adapter = new SamplePagerAdapter(pages);

	    	
	    	RelativeLayout rel = (RelativeLayout) inflator.inflate(R.layout.effect_pager, null);
	        ViewPager pager = (ViewPager) rel.findViewById(R.id.pager);
	        pager.setAdapter(adapter);
	        pager.setCurrentItem(0);
	        
	        LinePageIndicator mTitleIndicator = (LinePageIndicator)rel.findViewById(R.id.indicator);
	        mTitleIndicator.setViewPager(pager);
	        mTitleIndicator.setCurrentItem(0 );
	        toolBox.addView(rel);
	    } else {
	    	// Outside portrait, all buttons go into a single scroller with no paging.
	    	ScrollView toolScroller = (ScrollView) inflator.inflate(R.layout.tool_scroller, null);
    		LinearLayout btnCont = (LinearLayout) toolScroller.findViewById(R.id.btn_container);
    		
			for (int i = 0; i < btns.size(); i++) {
	    		Button newButton = (Button) inflator.inflate(R.layout.tool_button, null);
	    	    newButton.setLayoutParams(buttonParams);
	    	    newButton.setVisibility(View.INVISIBLE);
	    	    EffectManager.getInstance(this).createPreview(newButton,
	    	    		curObject, iconSize, btns.get(i).effect_id);
	    	    
	    	    newButton.setText(getText(btns.get(i).text_id));
	    		newButton.setTag(btns.get(i).effect_id);
	    		newButton.setOnClickListener(this);
	    		btnCont.addView(newButton);
	    	}

	    	toolBox.addView(toolScroller);
	    }
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop(){
		super.onStop();
	}
	@Override
	public void onPause(){
		super.onPause();
	}
	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back clears the applied effect and finishes only once clearEffect calls back; the key is
	    // consumed with true, and other keys return false.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	curObject.clearEffect(progressBar, 
	    			new ITouchCallBack() {
						
						@Override
						public void onTouch(int ID) {
							EffectsActivity.this.finish();
						}
					});
	    	
	    	return true;
	    }
	    return false;
	}
	@Override
	public void onClick(View v) {
		switch( (Integer)v.getTag() ){
			// Confirm finishes without calling clearEffect, so the applied effect remains on the
			// object.
			case UI_SERVICE_COMMAND_OK :
				this.finish();
			break;
			case UI_SERVICE_COMMAND_UNDO :
				curObject.clearEffect(progressBar, 
		    			new ITouchCallBack() {
							
							@Override
							public void onTouch(int ID) {
								EffectsActivity.this.finish();
							}
						});
			break;
			default: 
				// The toolbox and top panel hide while the progress panel shows, so no other
				// button can be pressed until applyEffect calls back and restores them.
				curEffect = (Integer) v.getTag();
				toolBox.setVisibility(View.INVISIBLE);
				topPanel.setVisibility(View.INVISIBLE);
				progressPanel.setVisibility(View.VISIBLE);
				progressPanel.setAnimation(horizShowAnimation);
				curObject.applyEffect(progressBar, curEffect, new ITouchCallBack() {
					
					@Override
					public void onTouch(int ID) {
						toolBox.setVisibility(View.VISIBLE);
						progressPanel.setVisibility(View.INVISIBLE);
						progressPanel.setAnimation(horizHideAnimation);
						topPanel.setVisibility(View.VISIBLE);
						// The preview is reloaded from the object because applyEffect changes the
						// bitmap that getBitmap returns.
						imgView.setImageBitmap(curObject.getBitmap());
					}
				});
			break;
		}
	}
}
