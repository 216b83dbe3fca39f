/*
 * Adapts a DOM NodeList of feed elements for an HListView. Each cell shows the text of its
 * element's first <title> descendant. The list asking for views is remembered so getSelectedIndex
 * can report its checked row.
 */
package com.sollario.golfermagazine;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollario.droid.englishclubgolfer.R;

import it.sephiroth.android.library.widget.HListView;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One cell per <feed> of the header feed, showing its title.
 */
public class Header_Adapter extends BaseAdapter {

	private Context context;
	private NodeList headers;
	private HListView list;

	public Header_Adapter(Context c, NodeList headers) {
		context = c;
		this.headers = headers;
	}

	@Override
	public int getCount() {
		return headers.getLength();
	}

	@Override
	public Object getItem(int position) {
		return headers.item(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The header checked in the list that shows these cells, or the first before any is shown.
	 */
	public int getSelectedIndex() {
		return list == null ? 0 : list.getCheckedItemPosition();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent is cast to HListView. The adapter keeps the last list that asked for a view,
		// so it should serve only one list.
		list = (HListView) parent;
		if (convertView == null) {
			convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.header_item, parent, false);
		}
		// Every feed element needs a <title> descendant; otherwise item(0) is null and
		// getTextContent throws.
		String title = ((Element) headers.item(position)).getElementsByTagName("title").item(0).getTextContent();
		((TextView) convertView.findViewById(R.id.header_title)).setText(title);
		return convertView;
	}
}
