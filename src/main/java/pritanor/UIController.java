/*
 * Singleton that drives the editor's tool strip: it picks a set of action buttons from the type of
 * the selected drawable, builds them as views inside the toolbox, and sends each click both to the
 * registered touch callbacks and, for some actions, to a screen started for a result. init must
 * run before anything else, because fillButtons and onClick use the context, inflater and toolbox
 * it stores. prepareButtons maps the selection to a ButtonState, getBtns fills the shared buttons
 * list, and fillButtons turns that list into views. In portrait the buttons are split into
 * swipeable pages sized to the screen width; in landscape they sit in one scrolling column.
 */
package pritanor;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;

import com.viewpagerindicator.LinePageIndicator;

import interfaces.ITouchCallBack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import layouts.BokehActivity;
import layouts.CreateTextActivity;
import layouts.EffectsActivity;
import layouts.MainActivity;
import layouts.StickerActivity;

import tortevan.es2.R;

public class UIController implements OnClickListener
{
	/**
	 * One value per button set; NONE_BTNS is only the starting state, so the first prepareButtons
	 * call always differs from it and builds views.
	 */
	public static enum ButtonState
	{
		NONE_BTNS,
		FRAME_BTNS,
		PHOTO_BTNS,
		LOCKED_PHOTO_BTNS,
		TEXT_BTNS,
		LOCKED_TEXT_BTNS,
		STICKER_BTNS,
		LOCKED_STICKER_BTNS,
		PREV_BTNS,
		PREV_SAVED,
		PREV_PUBL,
		PREV_STORE_PUBL
	}
	
	/**
	 * Holder idiom: the JVM creates the instance once, when getInstance first loads this nested
	 * class.
	 */
	private static class SingletonHolder
	{
		private static final UIController instance = new UIController();
	}

	public static UIController getInstance()
	{
		return SingletonHolder.instance;
	}

	/**
	 * Request codes passed to startActivityForResult in onClick so returned results can be told
	 * apart.
	 */
	public static final int ACTIVITY_CREATETEXT = 2001;
	public static final int ACTIVITY_EFFECT = 2002;
	public static final int ACTIVITY_ADDSTICKER = 2003;
	public static final int ACTIVITY_STORE=2004;
	public static final int ACTIVITY_BOKEH=2005;
	
	/**
	 * Must be a MainActivity, since onClick casts it to start activities.
	 */
	private Context contex;
	
	private View toolBox;
	private BaseDrawable curObject;
	private LayoutInflater inflator;

	/**
	 * A set, so registering the same callback twice still gives one call per event; iteration
	 * order is not defined.
	 */
	private HashSet<ITouchCallBack> callBacks = new HashSet<ITouchCallBack>();
	/**
	 * Read only in init, so an orientation change takes effect only after init runs again.
	 */
	private boolean isPortrait = true;
	
	private UIController()
	{
	}
	
	public BaseDrawable getObject()
	{
		return curObject;
	}

	/**
	 * Button set currently shown; getBtns rewrites it and fillButtons reads it, and it survives
	 * re-init so the same set can be rebuilt.
	 */
	ArrayList<ActionButtonInfo> buttons=new ArrayList<ActionButtonInfo>();
	private ButtonState curBtnState = ButtonState.NONE_BTNS;

	private void fillButtons(ArrayList<ActionButtonInfo> btns)
	{
		((RelativeLayout)toolBox).removeAllViews();
		final float scale = contex.getResources().getDisplayMetrics().density;
		// Converts 70dp and 2dp to pixels with rounding; at density 1.5 that is (int)105.5 = 105
		// and (int)3.5 = 3.
		int pixels = (int)(70*scale + 0.5f);
		int padding = (int)(2*scale + 0.5f);
		// One params object is shared by every button built here.
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(pixels, LayoutParams.WRAP_CONTENT);
		buttonParams.leftMargin=padding;
		buttonParams.topMargin=padding;
		buttonParams.rightMargin=padding;
		buttonParams.bottomMargin=padding;
		
		if(isPortrait)
		{
			List<View> pages = new ArrayList<View>();
			RelativeLayout mainCont = new RelativeLayout(contex);
			RelativeLayout.LayoutParams ret_params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			mainCont.setLayoutParams(ret_params );
			LinearLayout curPanel = new LinearLayout(contex);
			RelativeLayout.LayoutParams panel_Params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			panel_Params.addRule(RelativeLayout.CENTER_IN_PARENT);
			curPanel.setLayoutParams(panel_Params);
			mainCont.addView(curPanel);

			int width = contex.getResources().getDisplayMetrics().widthPixels;
			// Finds the largest count n, at least 1, with n slots narrower than the screen; with
			// width 720 and a 111px slot, 6*111=666 passes and 7*111=777 stops, giving 6 per page.
			int buttonQuantifer=1;
			while((pixels+padding*2)*(buttonQuantifer+1)<width)
				buttonQuantifer++;
			for(int i=0;i<btns.size();i++)
			{
				// The i>0 test keeps the first page from being closed empty; nine photo buttons at
				// 6 per page give pages of 6 and 3.
				if(i%buttonQuantifer==0&&i>0)
				{
					pages.add(mainCont);
					mainCont = new RelativeLayout(contex);
					mainCont.setLayoutParams(ret_params);
					curPanel = new LinearLayout(contex);
					curPanel.setLayoutParams(panel_Params);
					mainCont.addView(curPanel);
				}
				Button newButton = (Button)inflator.inflate(R.layout.tool_button, null);
				newButton.setLayoutParams(buttonParams);
				newButton.setCompoundDrawablesWithIntrinsicBounds(null,contex.getResources().getDrawable(btns.get(i).icon_id), null, null);
				newButton.setText(contex.getText(btns.get(i).text_id));
				// The action id travels in the tag and is cast back to Integer in onClick.
				newButton.setTag(btns.get(i).action_id);
				newButton.setOnClickListener(this);
				// Slides each button up from 100px below over 200ms; fillAfter holds the end
				// position.
				Animation animation=new TranslateAnimation(0,0,100,0);
				animation.setDuration(200);
				animation.setFillAfter(true);
				newButton.setAnimation(animation);
				curPanel.addView(newButton);
			}
			// Closes the last page; an empty button list still yields one empty page.
			pages.add(mainCont);
			PagerAdapter pagerAdapter = new SamplePagerAdapter(pages);
			// The tool_pager layout must contain the pager and indicator ids looked up below.
			RelativeLayout rel = (RelativeLayout)inflator.inflate(R.layout.tool_pager, null);
			ViewPager viewPager = (ViewPager)rel.findViewById(R.id.pager);
			viewPager.setAdapter(pagerAdapter);
			viewPager.setCurrentItem(0);
			final LinePageIndicator mTitleIndicator=(LinePageIndicator)rel.findViewById(R.id.indicator);
			mTitleIndicator.setViewPager(viewPager);
			mTitleIndicator.setCurrentItem(0);
			((RelativeLayout)toolBox).addView(rel);
		}
		else
		{
			// Landscape puts every button into one scrolling container with no paging.
			ScrollView toolScroller = (ScrollView)inflator.inflate(R.layout.tool_scroller, null);
			LinearLayout btnCont = (LinearLayout)toolScroller.findViewById(R.id.btn_container);
			for(int i=0;i<btns.size();i++)
			{
				Button newButton = (Button)inflator.inflate(R.layout.tool_button, null);
				newButton.setLayoutParams(buttonParams);
				newButton.setCompoundDrawablesWithIntrinsicBounds(null,contex.getResources().getDrawable(btns.get(i).icon_id), null, null);
				newButton.setText(contex.getText(btns.get(i).text_id));
				newButton.setTag(btns.get(i).action_id);
				newButton.setOnClickListener(this);
				Animation animation=new TranslateAnimation(0,0,100,0);
				animation.setDuration(200);
				animation.setFillAfter(true);
				newButton.setAnimation(animation);
				btnCont.addView(newButton);
			}
			((RelativeLayout)toolBox).addView(toolScroller);
			
		}
		
	}

	/**
	 * The stored references are needed by every later build and click.
	 */
	public void init(Context cont, View toolBox, View drawerView)
	{
		contex = cont;
		this.toolBox=toolBox;
		isPortrait = contex.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		inflator = LayoutInflater.from(contex);
		// An empty list means no set has been built, so the frame set is chosen; otherwise the
		// current set is rebuilt in place, because prepareButtons would skip it while the state is
		// unchanged.
		if (buttons.isEmpty())
			prepareButtons(null);
		else
			fillButtons(buttons);
	}

	public void prepareButtons(BaseDrawable object)
	{
		prepareButtons(object, null);
	}

	/**
	 * Each entry is label, icon and action id; text, sticker, zoom and rotate ids repeat across
	 * sets and do the same thing in each.
	 */
	private void getBtns(ButtonState state)
	{
		buttons.clear();
		switch (state)
		{
			case FRAME_BTNS:
				buttons.add(new ActionButtonInfo(R.string.text_txt, R.drawable.text,1101));
				buttons.add(new ActionButtonInfo(R.string.sticker_txt, R.drawable.sticker,1102));
				buttons.add(new ActionButtonInfo(R.string.color_txt, R.drawable.color,1103));
			break;
			case PHOTO_BTNS:
				buttons.add(new ActionButtonInfo(R.string.effect_txt, R.drawable.effects,1203));
				buttons.add(new ActionButtonInfo(R.string.bokeh_txt, R.drawable.bokeh_icon,1206));
				buttons.add(new ActionButtonInfo(R.string.flip_txt, R.drawable.flip,1201));
				buttons.add(new ActionButtonInfo(R.string.zoom_txt, R.drawable.zoom_btn,1801));
				buttons.add(new ActionButtonInfo(R.string.rotate_txt, R.drawable.rotate_btn,1802));
				buttons.add(new ActionButtonInfo(R.string.lock_txt, R.drawable.lock, 1205));
				buttons.add(new ActionButtonInfo(R.string.delete_txt, R.drawable.delete,1204));
				buttons.add(new ActionButtonInfo(R.string.text_txt, R.drawable.text,1101));
				buttons.add(new ActionButtonInfo(R.string.sticker_txt, R.drawable.sticker,1102));
				break;
			case LOCKED_PHOTO_BTNS:
				buttons.add(new ActionButtonInfo(R.string.unlock_txt, R.drawable.unlock, 1603));
				break;
			case TEXT_BTNS:
				buttons.add(new ActionButtonInfo(R.string.edit_txt, R.drawable.edit,1401));
				buttons.add(new ActionButtonInfo(R.string.zoom_txt, R.drawable.zoom_btn,1801));
				buttons.add(new ActionButtonInfo(R.string.rotate_txt, R.drawable.rotate_btn,1802));
				buttons.add(new ActionButtonInfo(R.string.lock_txt, R.drawable.lock, 1403));
				buttons.add(new ActionButtonInfo(R.string.delete_txt, R.drawable.delete, 1402));
				buttons.add(new ActionButtonInfo(R.string.text_txt, R.drawable.text,1101));
				buttons.add(new ActionButtonInfo(R.string.sticker_txt, R.drawable.sticker,1102));
				break;
			case LOCKED_TEXT_BTNS:
				buttons.add(new ActionButtonInfo(R.string.unlock_txt, R.drawable.unlock, 1601));
				break;
			case STICKER_BTNS:
				buttons.add(new ActionButtonInfo(R.string.flip_txt, R.drawable.flip,1504));
				buttons.add(new ActionButtonInfo(R.string.zoom_txt, R.drawable.zoom_btn,1801));
				buttons.add(new ActionButtonInfo(R.string.rotate_txt, R.drawable.rotate_btn,1802));
				buttons.add(new ActionButtonInfo(R.string.lock_txt, R.drawable.lock, 1503));
				buttons.add(new ActionButtonInfo(R.string.delete_txt, R.drawable.delete,1502));
				buttons.add(new ActionButtonInfo(R.string.text_txt, R.drawable.text,1101));
				buttons.add(new ActionButtonInfo(R.string.sticker_txt, R.drawable.sticker,1102));
				break;
			case LOCKED_STICKER_BTNS:
				buttons.add(new ActionButtonInfo(R.string.unlock_txt, R.drawable.unlock, 1602));
				break;
			case PREV_BTNS:
				buttons.add(new ActionButtonInfo(R.string.home_txt, R.drawable.home_btn, 1704));
				buttons.add(new ActionButtonInfo(R.string.share_txt, R.drawable.share_btn, 1702));
				buttons.add(new ActionButtonInfo(R.string.publish_txt, R.drawable.publish_btn, 1703));
				buttons.add(new ActionButtonInfo(R.string.save_txt, R.drawable.save_btn, 1701));
				break;
			case PREV_SAVED:
				buttons.add(new ActionButtonInfo(R.string.home_txt, R.drawable.home_btn, 1704));
				buttons.add(new ActionButtonInfo(R.string.share_txt, R.drawable.share_btn, 1702));
				buttons.add(new ActionButtonInfo(R.string.publish_txt, R.drawable.publish_btn, 1703));
				break;
			case PREV_PUBL:
				buttons.add(new ActionButtonInfo(R.string.home_txt, R.drawable.home_btn, 1704));
				buttons.add(new ActionButtonInfo(R.string.share_txt, R.drawable.share_btn, 1702));
				buttons.add(new ActionButtonInfo(R.string.save_txt, R.drawable.save_btn, 1701));
				break;
			case PREV_STORE_PUBL:
				buttons.add(new ActionButtonInfo(R.string.home_txt, R.drawable.home_btn, 1704));
				buttons.add(new ActionButtonInfo(R.string.share_txt, R.drawable.share_btn, 1702));
				break;
			// NONE_BTNS falls here and leaves the list empty.
			default:
				break;
		}
	}

	/**
	 * Selection changes are found by reference; each callback gets 1100 before the switch, and l
	 * is added afterwards so it misses that notice.
	 */
	public void prepareButtons(BaseDrawable object, ITouchCallBack l)
	{
		if (object != curObject)
			for (ITouchCallBack cb : callBacks)
				cb.onTouch(1100);
		ButtonState newState;
		if (object == null)
			newState = ButtonState.FRAME_BTNS;
		else switch (object.objType)
		{
			case FRAME_PIC:
				newState = ButtonState.PHOTO_BTNS;
				break;
			case FRAME_PIC_LOCK:
				newState = ButtonState.LOCKED_PHOTO_BTNS;
				break;
			case TEXT:
				newState = ButtonState.TEXT_BTNS;
				break;
			case TEXT_LOCK:
				newState = ButtonState.LOCKED_TEXT_BTNS;
				break;
			case STICKER:
				newState = ButtonState.STICKER_BTNS;
				break;
			case STICKER_LOCK:
				newState = ButtonState.LOCKED_STICKER_BTNS;
				break;
			// Any other object type gets the frame set.
			default:
				newState = ButtonState.FRAME_BTNS;
				break;
		}
		// Updated even when the state is unchanged, so picking another object of the same type
		// keeps the views but retargets the actions.
		curObject = object;
		if(l!=null)
			callBacks.add(l);
		// Views are rebuilt only on a state change, which avoids replaying the slide-in animation.
		if (newState != curBtnState)
		{
			getBtns(newState);
			fillButtons(buttons);
			curBtnState = newState;
		}
	}

	public void AddButtonListner(ITouchCallBack cb)
	{
		// Null callbacks are ignored.
		if(cb!=null)
			callBacks.add(cb);
	}

	public void clearCallBacks()
	{
		callBacks.clear();
	}

	@Override
	public void onClick(View v)
	{
		// Every callback first gets 1100, then the clicked action id, before any screen is
		// started.
		for (ITouchCallBack cb : callBacks)
		{
			cb.onTouch(1100);
			cb.onTouch((Integer)v.getTag());
		}
		// Only these five ids start a screen; the others are handled by the callbacks alone.
		switch ((Integer)v.getTag())
		{
		case 1401:
			Intent wwIntent3 = new Intent(contex, CreateTextActivity.class);
			// 1401 appears only in the text set, so this cast relies on curObject being a text
			// object then.
			wwIntent3.putExtra("params",((TextObject)curObject).getParams());
			wwIntent3.putExtra("objid",curObject.getID());
			((MainActivity)contex).startActivityForResult(wwIntent3, ACTIVITY_CREATETEXT);
			break;
		case 1203:
			Intent wwIntent = new Intent(contex, EffectsActivity.class);
			wwIntent.putExtra("DRID",curObject.getID());
			((MainActivity)contex).startActivityForResult(wwIntent, ACTIVITY_EFFECT);
			break;
		case 1101:
			// Unlike 1401, this starts text creation with no extras, for a new text.
			Intent wwIntent2 = new Intent(contex, CreateTextActivity.class);
			((MainActivity)contex).startActivityForResult(wwIntent2, ACTIVITY_CREATETEXT);
			break;
		case 1102:
			Intent wwIntent4 = new Intent(contex, StickerActivity.class);
			((MainActivity)contex).startActivityForResult(wwIntent4, ACTIVITY_ADDSTICKER);
			break;
		case 1206:
			Intent wwIntentBokeh = new Intent(contex, BokehActivity.class);
			// Uses the canvas's selectedWhole id rather than curObject.
			wwIntentBokeh.putExtra("id", FrameCanvas.selectedWhole.ID);
			((MainActivity)contex).startActivityForResult(wwIntentBokeh, ACTIVITY_BOKEH);
			break;
		}
	}
}
