/*
 * Backs an adapter view with one cover per URL string. The item is the URL itself and its id is
 * its position. Each view is an inflated cover_item whose cover_image UrlImageViewHelper fills
 * from that URL, with the launcher icon as placeholder.
 */
package com.sollario.golfermagazine;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.sollario.droid.englishclubgolfer.R;

import java.util.ArrayList;

/**
 * One cover image per URL; the launcher icon shows while it loads or when it cannot be fetched.
 */
public class EditionCover_Adapter extends BaseAdapter {

	private Context context;
	private ArrayList<String> coverURLs;

	public EditionCover_Adapter(Context c, ArrayList<String> coverURLs) {
		context = c;
		this.coverURLs = coverURLs;
	}

	@Override
	public int getCount() {
		return coverURLs.size();
	}

	@Override
	public Object getItem(int position) {
		return coverURLs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates only when no recycled view is given. The context must be an Activity, since
			// the inflater is taken from it. Passing parent with false applies the parent's layout
			// params without attaching the view.
			convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.cover_item, parent, false);
		}
		UrlImageViewHelper.setUrlDrawable((ImageView) convertView.findViewById(R.id.cover_image),
				coverURLs.get(position), R.drawable.ic_launcher);
		return convertView;
	}
}
