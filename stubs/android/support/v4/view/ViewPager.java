/* Stand-in for support-v4 ViewPager: lays the adapter's pages side by side, shows the current one,
 * and a horizontal swipe turns the page (it snaps, no animation). */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewPager extends ViewGroup {
	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	private static class ItemInfo {
		Object object;
		int position;
	}

	private PagerAdapter adapter;
	private final ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
	private int curItem;
	private OnPageChangeListener listener;
	private final int touchSlop;
	private float downX;
	private float lastX;
	private boolean dragging;

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(PagerAdapter newAdapter) {
		if (adapter != null) {
			for (ItemInfo ii : items) {
				adapter.destroyItem(this, ii.position, ii.object);
			}
		}
		items.clear();
		adapter = newAdapter;
		curItem = 0;
		scrollTo(0, 0);
		if (adapter != null) {
			// Unlike the library ViewPager, which creates only the current page and those within
			// its offscreen limit, this stub creates every page at once.
			for (int i = 0; i < adapter.getCount(); i++) {
				ItemInfo ii = new ItemInfo();
				ii.position = i;
				ii.object = adapter.instantiateItem(this, i);
				items.add(ii);
			}
		}
		requestLayout();
	}

	public PagerAdapter getAdapter() {
		return adapter;
	}

	public void setOnPageChangeListener(OnPageChangeListener l) {
		listener = l;
	}

	public int getCurrentItem() {
		return curItem;
	}

	public void setCurrentItem(int item) {
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}
		item = Math.max(0, Math.min(item, adapter.getCount() - 1));
		boolean changed = item != curItem;
		curItem = item;
		// This stub jumps straight to the page; the library scrolls there smoothly once the pager
		// has been laid out.
		scrollTo(item * pageWidth(), 0);
		if (changed && listener != null) {
			listener.onPageSelected(item);
		}
	}

	private int pageWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int pageOf(View child) {
		for (ItemInfo ii : items) {
			if (adapter.isViewFromObject(child, ii.object)) {
				return ii.position;
			}
		}
		return -1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		int h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		int ws = MeasureSpec.makeMeasureSpec(Math.max(w, 0), MeasureSpec.EXACTLY);
		int hs = MeasureSpec.makeMeasureSpec(Math.max(h, 0), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(ws, hs);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = pageWidth();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int page = pageOf(child);
			if (page < 0) {
				continue;
			}
			int left = getPaddingLeft() + page * w;
			child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
		}
		if (!dragging) {
			scrollTo(curItem * w, 0);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		int w = pageWidth();
		if (listener != null && w > 0) {
			int position = l / w;
			int offsetPixels = l - position * w;
			listener.onPageScrolled(position, (float) offsetPixels / w, offsetPixels);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				startDrag(ev.getX());
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (adapter == null || adapter.getCount() == 0) {
			return false;
		}
		float x = ev.getX();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(x - downX) > touchSlop) {
				startDrag(x);
			}
			if (dragging) {
				int max = (adapter.getCount() - 1) * pageWidth();
				int to = Math.max(0, Math.min(max, getScrollX() + (int) (lastX - x)));
				scrollTo(to, 0);
				lastX = x;
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				int page = curItem;
				float delta = downX - x;
				// a swipe over a quarter of the page turns it, unless cancelled
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(delta) > pageWidth() / 4) {
					page += delta > 0 ? 1 : -1;
				}
				setCurrentItem(page);
				if (listener != null) {
					// This stub goes straight to IDLE; the library passes through
					// SCROLL_STATE_SETTLING while the page settles.
					listener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
				}
			}
			return true;
		}
		return false;
	}

	private void startDrag(float x) {
		dragging = true;
		lastX = x;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (listener != null) {
			listener.onPageScrollStateChanged(SCROLL_STATE_DRAGGING);
		}
	}
}
