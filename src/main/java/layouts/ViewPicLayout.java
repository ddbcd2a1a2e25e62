/*
 * Shows the picture held in Core.selPic, loading its url through Core's image loader. It also
 * shows the author, the like count and the time since upload, formatted by FormatTool.
 */
package layouts;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import core.Core;

import data.UPicture;

import tortevan.es.hd.R;

import tools.FormatTool;

/**
 * One published picture (Core.selPic): the image, its author, its likes and its age.
 */
public class ViewPicLayout extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_pic);

		UPicture pic = Core.getInstance().selPic;
		// With no selected picture there is nothing to show, so the screen closes at once.
		if (pic == null) {
			finish();
			return;
		}

		NetworkImageView img = (NetworkImageView) findViewById(R.id.pic_image);
		img.setImageUrl(pic.url, Core.getImageLoader());

		((TextView) findViewById(R.id.pic_author)).setText(getString(R.string.pic_author_txt, pic.author));
		((TextView) findViewById(R.id.pic_likes)).setText(getString(R.string.pic_likes_txt, pic.likes));

		// time is the upload moment in unix seconds
		long age = System.currentTimeMillis() / 1000 - pic.time;
		// A device clock that is behind gives a negative age; for example, an upload time 100 s
		// ahead of the clock yields -100, which is shown as zero instead.
		if (age < 0)
			age = 0;
		((TextView) findViewById(R.id.pic_time)).setText(FormatTool.getTimeElapsed(this, age));
	}
}
