/*
 * Checks the store, the info screens and the once-per-version what's-new page under Robolectric,
 * against WithServer's back end and the BillingStandIn purchase state. The nothingOwned method
 * clears the billing ownership, GoodsHelper's owned and server records, and Core's session before
 * and after every test, so no purchase or sign-in leaks between tests. List rows are read by
 * asking the adapter for a fresh view, and started intents are taken from the activity shadow.
 */
package layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import Adapters.SectionedListItem;
import DataHelpers.GoodsHelper;

import Requests.RequestRegister;

import com.android.vending.billing.BillingStandIn;

import core.Core;

import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tortevan.es.hd.R;
import tortevan.es.hd.StartScreen;
import tortevan.es.hd.Wait;
import tortevan.es.hd.WithServer;

@RunWith(RobolectricTestRunner.class)
public class StoreInfoTest extends WithServer {
	/**
	 * Running the same cleanup before and after each test protects both this class and any test
	 * that runs next.
	 */
	@Before
	@After
	public void nothingOwned() {
		BillingStandIn.reset();
		GoodsHelper.getInstance(RuntimeEnvironment.getApplication()).setOwned(new HashMap<String, String>());
		GoodsHelper.getInstance(RuntimeEnvironment.getApplication()).clearServerInfo();
		if (Core.getInstance().isSigned()) Core.getInstance().signOut();
	}

	private static View row(Activity a, int listId, int pos) {
		ListView lv = (ListView) a.findViewById(listId);
		// A null convertView makes the adapter inflate a new row bound to the current data, so
		// calling this again after a purchase shows the updated state. The row is never laid out,
		// so its sizes have to be checked on a displayed list instead.
		return lv.getAdapter().getView(pos, null, lv);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The intent resolves to InternalWeb through the manifest, which loads a url ending so, over HTTPS. */
	private static void assertOpensPage(Intent web, String urlEnd) {
		// resolveActivity goes through the manifest's intent filters, so this checks that the
		// implicit intent really reaches InternalWeb.
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(web, 0);
		assertEquals(InternalWeb.class.getName(), ri.activityInfo.name);
		InternalWeb w = Robolectric.buildActivity(InternalWeb.class, web).setup().get();
		String url = shadowOf((WebView) w.findViewById(R.id.webView1)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://") && url.endsWith(urlEnd));
	}

	@Test
	public void storeShowsPricesRefusesUnpaidAndOwnedUnlocksFrames() {
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
		Wait.idle();
		View classic = row(store, R.id.store_list, 1);
		assertEquals("Classic frames", text(classic, R.id.store_item_name));
		assertEquals("$0.99", text(classic, R.id.store_item_price));
		assertEquals("$2.99", text(row(store, R.id.store_list, 0), R.id.store_item_price));

		// Buying without a paid purchase shows the failure toast and leaves good 1 unowned.
		classic.findViewById(R.id.store_item_buy).performClick();
		Wait.idle();
		assertEquals(store.getString(R.string.store_purchase_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(GoodsHelper.getInstance(store).isPurchasedGood(1));

		// Paid on Play (by the test): the frame chooser's refresh unlocks good 1's frames only.
		BillingStandIn.markOwned("goods_frames_0");
		FrameChooseLayout chooser = Robolectric.buildActivity(FrameChooseLayout.class).setup().get();
		Wait.idle();
		GoodsHelper goods = GoodsHelper.getInstance(chooser);
		assertTrue(goods.isPurchasedGood(1));
		assertFalse(goods.isPurchasedGood(2));
		assertFalse(goods.isPurchasedStickers());
		classic = row(store, R.id.store_list, 1);
		assertEquals(store.getString(R.string.store_owned_txt), text(classic, R.id.store_item_price));
		assertEquals(View.GONE, classic.findViewById(R.id.store_item_buy).getVisibility());
		// on the screen the owned row keeps one line's height and its name's width
		ListView list = (ListView) Robolectric.buildActivity(StoreActivity.class).setup().get().findViewById(R.id.store_list);
		Wait.idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(list.getChildAt(1).getHeight() < 100);
		assertTrue(list.getChildAt(1).findViewById(R.id.store_item_name).getWidth() > 100);

		// Signed in: the refresh records the Play purchase on the back end, the next reads it back.
		Core.getInstance().Init(chooser, 99);
		// Registering directly signs the user in without going through the login screens.
		new RequestRegister().Request(chooser, "buyer8@mail.example", "secret8", "Buyer", "");
		Wait.idle();
		assertTrue(Core.getInstance().isSigned());
		chooser.refreshPurchases();
		Wait.idle();
		// The first refresh only sends the purchase to the server. The server flag is set from
		// what the server reports, so it turns true only after the second refresh.
		assertFalse(goods.isGoodOnServer(1));
		chooser.refreshPurchases();
		Wait.idle();
		assertTrue(goods.isGoodOnServer(1));
		assertFalse(goods.isGoodOnServer(2));
	}

	@Test
	public void infoItemsReachTheirPagesAndMail() {
		Info2Activity info = Robolectric.buildActivity(Info2Activity.class).setup().get();
		ListAdapter ad = ((ListView) info.findViewById(R.id.listView1)).getAdapter();
		// Info item ids 0 to 4 index these pages. Id 5 is the version row, which starts nothing.
		// Id 6 opens a translation mail, and higher ids open a feedback mail.
		String[] pages = { "terms/-1.html", "privacy.html", "opensource.html", "graphics.html", "whatsnew/1.0.html" };
		int seen = 0;
		for (int i = 0; i < ad.getCount(); i++) {
			SectionedListItem item = (SectionedListItem) ad.getItem(i);
			if (item.isSection) continue;
			seen++;
			View v = row(info, R.id.listView1, i);
			v.performClick();
			Intent next = shadowOf(info).getNextStartedActivity();
			if (item.id < pages.length) {
				assertOpensPage(next, pages[item.id]);
			} else if (item.id == 5) {
				assertNull(next);
				assertTrue(text(v, R.id.info_item_subtitle).startsWith("Version 1.0"));
			} else {
				assertEquals(Intent.ACTION_CHOOSER, next.getAction());
				Intent mail = next.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals(Intent.ACTION_SEND, mail.getAction());
				assertEquals("support@studio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
				assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(item.id == 6 ? "translation" : "feedback"));
			}
		}
		// Sections are skipped, so eight is the number of clickable items.
		assertEquals(8, seen);

		// The legal screen loads a page bundled in the app's assets rather than one from the
		// server.
		InfoActivity legal = Robolectric.buildActivity(InfoActivity.class).setup().get();
		assertEquals("file:///android_asset/legal.html",
				shadowOf((WebView) legal.findViewById(R.id.webView1)).getLastLoadedUrl());
		assertTrue(text(legal.getWindow().getDecorView(), R.id.textView1).startsWith("Version 1.0"));
	}

	/** Starts the start screen and returns the what's-new intent it started, or null. */
	private static Intent startAndFindWhatsNew() {
		// Only create() is called on the start screen. Every started intent is then drained, and
		// the last one whose data has page=4 is kept.
		StartScreen s = Robolectric.buildActivity(StartScreen.class).create().get();
		Intent found = null;
		Intent next;
		while ((next = shadowOf(s).getNextStartedActivity()) != null) {
			if (next.getData() != null && "4".equals(next.getData().getQueryParameter("page"))) found = next;
		}
		return found;
	}

	@Test
	public void whatsNewOpensOncePerVersion() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The first start records the current version, so a second start right after it must not
		// open what's-new again.
		startAndFindWhatsNew();
		assertNull(startAndFindWhatsNew());

		// An update: the installed package now has a newer version code.
		PackageInfo pi = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		// Raising the installed version code makes the start screen open what's-new exactly once
		// more.
		pi.versionCode += 1;
		assertOpensPage(startAndFindWhatsNew(), "whatsnew/1.0.html");
		assertNull(startAndFindWhatsNew());
	}
}
