/*
 * Loads one web page in a full-screen web view, chosen either by a page index from the launching
 * intent's data URI or by a url extra. The index looks up the urls table, two of whose entries are
 * rewritten at start from the installed version name and the app_type resource. When a page
 * finishes loading, the progress bar and fader image are hidden and the cache is cleared. The back
 * button simply finishes the activity.
 */
package layouts;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import core.Core;

import java.util.List;

import tortevan.es.core.R;

import tools.GAnalyticsHelper;

public class InternalWeb extends Activity {

	/**
	 * These are indices into urls, so the order of the array must match these values.
	 */
	public static final int INFO_TERMS = 0;
	public static final int INFO_PROVACY = 1;
	public static final int INFO_OPENSOURCE = 2;
	public static final int INFO_GRAPHICS = 3;
	public static final int INFO_WHATSNEW = 4;
	public static final int INFO_RESTORE_PASS = 5;
	
	public String[] urls = {
			"https://www.studio.example/minfo/terms.html",
			"https://www.studio.example/minfo/privacy.html",
			"https://www.studio.example/minfo/opensource.html",
			"https://www.studio.example/minfo/graphics.html",
			"https://www.studio.example/minfo/whatsnew.html",
			"https://www.studio.example/m/restorepass.php",
			};

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//set the urls
		try {
			// Both rewrites share one try, so a failed package lookup also leaves the terms URL at
			// its generic default. With version name 2.1, the what's-new page becomes
			// .../minfo/whatsnew/2.1.html.
			urls[INFO_WHATSNEW] = "https://www.studio.example/minfo/whatsnew/" + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName + ".html";
			urls[INFO_TERMS] = "https://www.studio.example/minfo/terms/" +  this.getResources().getInteger(R.integer.app_type) + ".html";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_view_layout);
		Core.getInstance().setContext(this);
		
		// Get a Tracker and report the screen view
		Tracker t = GAnalyticsHelper.getInstance(this)
				.getTracker();
		t.setScreenName(this.getClass().getName());
		t.send(new HitBuilders.AppViewBuilder().build());


		WebView web = (WebView) findViewById(R.id.webView1);

		web.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				((ProgressBar) findViewById(R.id.progressBar1))
						.setVisibility(View.INVISIBLE);
				
						findViewById(R.id.faderImg).setVisibility(View.GONE);
				view.clearCache(true);
			}
		});

		// A missing, empty or non-numeric page parameter leaves -1, which falls through to the url
		// extra.
		int pageToOpen = -1;
		Uri uri = this.getIntent().getData();
		if (uri != null) {
			List<String> l = uri.getQueryParameters("page");
			if (!l.isEmpty()) {
				try {
					pageToOpen = Integer.parseInt(l.get(0));
				} catch (NumberFormatException e) {
					pageToOpen = -1;
				}
			}
		}

		// Indices outside 0 to 5, for example page=9, also fall back to the url extra; with
		// neither, the web view stays empty.
		if (pageToOpen >= 0 && pageToOpen < urls.length) {
			web.loadUrl(urls[pageToOpen]);
		} else {
			Bundle extras = this.getIntent().getExtras();
			String url = null;
			if (extras != null) {
				url = extras.getString("url");
			}
			if (url != null) {
				web.loadUrl(url);
			}
		}

		ImageButton back = (ImageButton) this.findViewById(R.id.undo_btn);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InternalWeb.this.finish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

}
