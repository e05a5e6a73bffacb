/*
 * Presents a wrapped ArrayAdapter with one extra leading row inflated from a header layout, so a
 * spinner can show a prompt before any real choice. Each position n above 0 is served by the
 * wrapped adapter at n-1, and position 0 has no item.
 */
package com.tormevik.worksampler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

/**
 * Wraps a spinner's adapter with a header row at position 0, so position n shows item n-1.
 */
public class HeaderSpinnerAdapter extends BaseAdapter {

	private final ArrayAdapter adapter;
	private final int headerLayout;
	private final LayoutInflater inflater;

	public HeaderSpinnerAdapter(ArrayAdapter adapter, int headerLayout, Context context) {
		this.adapter = adapter;
		this.headerLayout = headerLayout;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// One more than the wrapped count: one study gives 2 rows, and an empty wrapped adapter
		// still leaves the header row.
		return adapter.getCount() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Null for the header, so a caller can tell the header row from a chosen item; position 2
		// returns wrapped item 1.
		return position == 0 ? null : adapter.getItem(position - 1);
	}

	@Override
	public long getItemId(int position) {
		// Ids are the outer positions, with the header counted as 0.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The header is inflated anew on each call, and convertView is not handed to the wrapped
		// adapter, since a recycled view could be a header row.
		if (position == 0)
			return inflater.inflate(headerLayout, parent, false);
		return adapter.getView(position - 1, null, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (position == 0)
			return inflater.inflate(headerLayout, parent, false);
		return adapter.getDropDownView(position - 1, null, parent);
	}
}
