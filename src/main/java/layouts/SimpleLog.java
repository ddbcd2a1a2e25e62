/*
 * Builds one text line for each stored push message of the chosen act and shows them in a plain
 * list, with an empty view when there are none. It then marks that act's messages as viewed in
 * GCMContainer.
 */
package layouts;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import core.GCMContainer;

import java.util.ArrayList;

import localdata.GCMMessage;

import tortevan.es.hd.R;

/**
 * The event log of one act (extra "act": 1 likes, 2 comments): lists the received pushes of
 * that act, newest first, and marks them seen.
 */
public class SimpleLog extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.simple_log);

		// Without an "act" extra the likes log is shown.
		int act = getIntent().getIntExtra("act", GCMContainer.ACT_LIKE);

		((TextView) findViewById(R.id.log_title)).setText(
				act == GCMContainer.ACT_COMMENT ? R.string.log_comments_title : R.string.log_likes_title);

		ArrayList<String> lines = new ArrayList<String>();
		for (GCMMessage msg : GCMContainer.getInstance().getMessages(act)) {
			// A null or empty message is replaced by the act's generic notification text, so every
			// push still gets a row.
			if (msg.message != null && msg.message.length() > 0)
				lines.add(msg.message);
			else
				lines.add(getString(act == GCMContainer.ACT_COMMENT ? R.string.notif_new_cmnt : R.string.notif_new_like));
		}

		ListView list = (ListView) findViewById(R.id.log_list);
		list.setEmptyView(findViewById(R.id.log_empty));
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));

		// Marked after the list is built, so the messages just marked are still shown.
		GCMContainer.getInstance().markViewed(act);
	}
}
