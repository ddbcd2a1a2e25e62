/*
 * Shows an info screen whose list, grouped under LEGAL, VOLUNTARY and ABOUT headings, routes each
 * tap through one callback. Legal and what's-new rows fire a view intent for a page-numbered URL,
 * and translation and feedback rows open a mail chooser addressed to the support email. The header
 * icon is chosen from the app_type integer resource. A closing Version row combines the package
 * version name with a build time read from the APK. Every row is added to the adapter before the
 * adapter is attached to the list view.
 */
package layouts;

import Adapters.SectionedListAdadpter;
import Adapters.SectionedListItem;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import interfaces.ITouchCallBack;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import tortevan.es2.R;

import tools.GAnalyticsHelper;

public class Info2Activity extends Activity {
	private static final String TAG = "photoframes-hd-InfoActivity";
	/**
	 * Row IDs are passed to the adapter and come back to onTouch. For the five web pages the value
	 * also becomes the page query number, and values 0 to 4 equal the page indices InternalWeb
	 * uses for the same pages.
	 */
	private static final int INFO_TERMS = 0;
	private static final int INFO_PROVACY = 1;
	private static final int INFO_OPENSOURCE = 2;
	private static final int INFO_GRAPHICS = 3;
	private static final int INFO_WHATSNEW = 4;
	private static final int INFO_VERSION = 5;
	private static final int INFO_VOLUNT_TRANSL = 6;
	private static final int INFO_FEEDBACK = 7;

	private SectionedListAdadpter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.info2_layout);

		// Get a Tracker and report the screen view
		Tracker t = GAnalyticsHelper.getInstance(this)
				.getTracker();
		t.setScreenName(this.getClass().getName());
		t.send(new HitBuilders.AppViewBuilder().build());

		ImageView iconIV = (ImageView) findViewById(R.id.imageView1);
		int appID = getResources().getInteger(R.integer.app_type);
		// An app_type of -1 selects the pro icon; any other value names a drawable by pattern, for
		// example 3 looks up pkg_3_icon in this package.
		if (appID != -1) {
			iconIV.setImageResource(getResources().getIdentifier(
					"pkg_" + appID + "_icon", "drawable", this.getPackageName()));
		} else {
			iconIV.setImageResource(R.drawable.pkg_pro_icon);
		}

		mAdapter = new SectionedListAdadpter(this, new ITouchCallBack() {

			@Override
			public void onTouch(int ID) {
				// The mail intent is built on every tap but is only started for the two mail rows.
				final Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822");
				i.putExtra(
						android.content.Intent.EXTRA_EMAIL,
						new String[] { getResources().getString(
								R.string.support_email) });

				boolean showWeb = false;
				boolean sendMail = false;
				Intent browserIntent = null;
				String urlScema = getResources().getString(R.string.url_scema);

				switch (ID) {
				case INFO_TERMS:
					browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScema
							+ "://studio.example?page=" + INFO_TERMS));
					showWeb = true;
					break;
				case INFO_PROVACY:
					browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScema
							+ "://studio.example?page=" + INFO_PROVACY));
					showWeb = true;
					break;
				case INFO_OPENSOURCE:
					browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScema
							+ "://studio.example?page=" + INFO_OPENSOURCE));
					showWeb = true;
					break;
				case INFO_GRAPHICS:
					browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScema
							+ "://studio.example?page=" + INFO_GRAPHICS));
					showWeb = true;
					break;
				case INFO_WHATSNEW:
					browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScema
							+ "://studio.example?page=" + INFO_WHATSNEW));
					showWeb = true;
					break;
				case INFO_VOLUNT_TRANSL:
					i.putExtra(android.content.Intent.EXTRA_SUBJECT,
							getResources().getString(R.string.app_name)
									+ " translation");
					i.putExtra(android.content.Intent.EXTRA_TEXT, "");
					sendMail = true;
					break;
				case INFO_FEEDBACK:
					i.putExtra(android.content.Intent.EXTRA_SUBJECT,
							getResources().getString(R.string.app_name)
									+ " feedback");
					i.putExtra(android.content.Intent.EXTRA_TEXT, "");
					sendMail = true;
					break;
				}
				
				
				if (showWeb && browserIntent != null){
					startActivity(browserIntent);
				}
				
				if (sendMail) {
					try {
						// Without a matching mail app the chooser cannot start, so the exception
						// is turned into a short toast instead of a crash.
						startActivity(Intent.createChooser(i, "Send mail..."));
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(Info2Activity.this,
								"There are no email clients installed.",
								Toast.LENGTH_SHORT).show();
					}
				}
			}

		}

		);

		mAdapter.addItem(SectionedListItem.CreateSection("LEGAL"));
		mAdapter.addItem(SectionedListItem.CreateItem("Terms of Service", "",
				INFO_TERMS));
		mAdapter.addItem(SectionedListItem.CreateItem("Privacy Policy", "",
				INFO_PROVACY));
		mAdapter.addItem(SectionedListItem.CreateItem("Open-source Licenses",
				"", INFO_OPENSOURCE));
		mAdapter.addItem(SectionedListItem.CreateItem("Graphics Content", "",
				INFO_GRAPHICS));
		mAdapter.addItem(SectionedListItem.CreateSection("VOLUNTARY"));
		mAdapter.addItem(SectionedListItem.CreateItem("Translation",
				"Help us with translation", INFO_VOLUNT_TRANSL));
		mAdapter.addItem(SectionedListItem.CreateSection("ABOUT"));
		mAdapter.addItem(SectionedListItem.CreateItem("Whats New", "",
				INFO_WHATSNEW));
		mAdapter.addItem(SectionedListItem.CreateItem("Feedback",
				"Contact Us", INFO_FEEDBACK));

		// Build time is taken from the timestamp of classes.dex inside the APK
		String buildTime = "";
		// Any failure here, including a null entry when classes.dex is absent, is swallowed and
		// leaves buildTime empty, so the Version row then ends with "at ".
		try {
			final ApplicationInfo ai = getPackageManager().getApplicationInfo(
					this.getPackageName(), 0);
			final ZipFile zf = new ZipFile(ai.sourceDir);
			final ZipEntry ze = zf.getEntry("classes.dex");
			final long time = ze.getTime();
			zf.close();
			buildTime = SimpleDateFormat.getInstance().format(new Date(time));
		} catch (Exception e) {

		}

		String versionName;
		// The Version row is only added when the package info lookup succeeds; otherwise the list
		// ends after Feedback.
		try {
			versionName = getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;
			mAdapter.addItem(SectionedListItem.CreateItem("Version",
					getString(R.string.version_txt) + versionName + " at "
							+ buildTime, INFO_VERSION));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		ListView lv = (ListView) findViewById(R.id.listView1);

		lv.setAdapter(mAdapter);

	}

}
