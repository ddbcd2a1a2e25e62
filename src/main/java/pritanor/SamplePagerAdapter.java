/*
 * Hands a fixed list of already built views to a pager: each page's key object is the view itself,
 * added to the container on instantiate and removed on destroy, so isViewFromObject only compares
 * identity.
 */
package pritanor;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter over a fixed list of already built pages.
 */
public class SamplePagerAdapter extends PagerAdapter
{

	/**
	 * The caller's list itself, not a copy; getCount reads its size on each call.
	 */
	private List<View> pages;

	public SamplePagerAdapter(List<View> pages)
	{
		this.pages = pages;
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int position)
	{
		View v = pages.get(position);
		collection.addView(v, 0);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view)
	{
		collection.removeView((View) view);
	}

	@Override
	public int getCount()
	{
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}
}
