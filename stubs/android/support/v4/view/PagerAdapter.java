/* Stand-in for support-v4 PagerAdapter: the pages a ViewPager shows; subclasses create and remove
 * each page's view in the pager. */
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

	public abstract int getCount();

	public abstract boolean isViewFromObject(View view, Object object);

	// Adds the page at position to container and returns its key object.
	public Object instantiateItem(ViewGroup container, int position) {
		throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
	}

	// Removes the page of the key object from container.
	public void destroyItem(ViewGroup container, int position, Object object) {
		throw new UnsupportedOperationException("Required method destroyItem was not overridden");
	}
}
