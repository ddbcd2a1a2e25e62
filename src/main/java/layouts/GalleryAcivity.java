/*
 * Shows the saved files from GalleryHelper in a grid and opens a tapped one in an external image
 * viewer, refreshing the grid when the viewer returns.
 */
package layouts;

import Adapters.GalleryAdapter;

import DataHelpers.GalleryHelper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;

import tortevan.es2.R;

import tools.GAnalyticsHelper;

public class GalleryAcivity extends Activity implements OnItemClickListener {
	 
	private static final String TAG = "photoframes-hd-" + "GalleryAcivity";
	private GridView gallery;
	private GalleryAdapter ada;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.gallery);
		Tracker t = GAnalyticsHelper.getInstance(this).getTracker();
		t.setScreenName(this.getClass().getName());
		t.send(new HitBuilders.AppViewBuilder().build());
		gallery = (GridView) findViewById(R.id.gridview);
		ada = new GalleryAdapter(this);
        gallery.setAdapter(ada);
        gallery.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The grid is in reverse order: with 5 files, position 0 opens file 4.
		int def_position = GalleryHelper.getInstance(this).getFilesCount() - position -1;
		File inf = GalleryHelper.getInstance(GalleryAcivity.this).getFile(def_position);
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(inf), "image/*");
		// The viewer is started for a result only so onActivityResult can refresh the grid when it
		// returns.
		startActivityForResult(intent, 963); 
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshes for every returning request, whatever the result code.
		ada.Refresh();
		ada.notifyDataSetChanged();
	}

}
