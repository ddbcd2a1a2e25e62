/*
 * Shows an ordered list of SectionedListItem rows with two layouts: a header layout for sections,
 * and an item layout with a title and an optional subtitle. Sections are disabled, so only items
 * can be tapped. Each item's click listener sends that item's id to the callback. Rows are only
 * ever appended, and each addItem refreshes the list.
 */
package Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import interfaces.ITouchCallBack;

import java.util.ArrayList;

import tortevan.es.hd.R;

/**
 * A list of section headers and items; a tap on an item calls the ITouchCallBack with its id.
 */
public class SectionedListAdadpter extends BaseAdapter {
	private static final int TYPE_SECTION = 0;
	private static final int TYPE_ITEM = 1;

	private Context context;
	private ITouchCallBack callBack;
	private ArrayList<SectionedListItem> items = new ArrayList<SectionedListItem>();

	public SectionedListAdadpter(Context cont, ITouchCallBack callback) {
		context = cont;
		callBack = callback;
	}

	public void addItem(SectionedListItem item) {
		items.add(item);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).id;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types make the list recycle header views only into headers and item views only
		// into items, so the findViewById lookups below find their ids in convertView.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).isSection ? TYPE_SECTION : TYPE_ITEM;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Works with isEnabled so the list treats header rows as not selectable.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !items.get(position).isSection;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final SectionedListItem item = items.get(position);
		View v = convertView;
		if (item.isSection) {
			if (v == null) v = LayoutInflater.from(context).inflate(R.layout.info_list_section, parent, false);
			((TextView) v.findViewById(R.id.info_section_title)).setText(item.title);
			return v;
		}

		if (v == null) v = LayoutInflater.from(context).inflate(R.layout.info_list_item, parent, false);
		((TextView) v.findViewById(R.id.info_item_title)).setText(item.title);
		TextView sub = (TextView) v.findViewById(R.id.info_item_subtitle);
		sub.setText(item.subtitle);
		// A null or empty subtitle is set to GONE so it takes no space under the title.
		sub.setVisibility(item.subtitle == null || item.subtitle.length() == 0 ? View.GONE : View.VISIBLE);
		// The listener is set on every bind, so a recycled view reports the id of the item it
		// shows now.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (callBack != null) callBack.onTouch(item.id);
			}
		});
		return v;
	}
}
