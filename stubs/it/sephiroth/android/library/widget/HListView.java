package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Stand-in for the horizontal list library's HListView (not served by a registry): a row of the
 * adapter's views that redraws on notifyDataSetChanged, with one checked item shown as activated.
 */
public class HListView extends AdapterView<ListAdapter> {

	private final LinearLayout row;
	private ListAdapter adapter;
	private int checkedPosition = -1;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}
	};

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		row = new LinearLayout(context);
		addView(row);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		adapter.registerDataSetObserver(observer);
		fill();
	}

	/**
	 * Every item gets a new view on each change, unlike the library's HListView, which builds only
	 * the visible items and recycles views.
	 */
	private void fill() {
		row.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			final View cell = adapter.getView(i, null, this);
			cell.setActivated(i == checkedPosition);
			cell.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onItemClickListener != null) {
						onItemClickListener.onItemClick(HListView.this, cell, position, adapter.getItemId(position));
					}
				}
			});
			row.addView(cell);
		}
	}

	/**
	 * This marks the item whatever the choice mode, unlike the library, where no choice mode
	 * ignores it.
	 */
	public void setItemChecked(int position, boolean value) {
		if (value) {
			checkedPosition = position;
		} else if (checkedPosition == position) {
			checkedPosition = -1;
		}
		for (int i = 0; i < row.getChildCount(); i++) {
			row.getChildAt(i).setActivated(i == checkedPosition);
		}
	}

	public int getCheckedItemPosition() {
		return checkedPosition;
	}

	public void setStackFromRight(boolean stackFromRight) {
		row.setGravity(stackFromRight ? Gravity.END : Gravity.START);
	}
}
