package com.torvotro.medicineAssistant.activity.community;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torvotro.medicineAssistant.R;

/**
 * 排序方式下拉列表，选中的一行高亮
 */
public class SortordAdapter extends ArrayAdapter<String> {
	private int layout;
	/**
	 * The first row is highlighted until setSelectItem is called.
	 */
	private int selectItem = 0;

	public SortordAdapter(Context context, int layout, String[] items) {
		super(context, layout, items);
		this.layout = layout;
	}

	/**
	 * A position outside the list highlights no row.
	 */
	public void setSelectItem(int position) {
		selectItem = position;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		// Colours are set in both states so a recycled view keeps no stale highlight.
		boolean selected = position == selectItem;
		TextView content = (TextView) convertView.findViewById(R.id.sortord_item_content);
		content.setText(getItem(position));
		content.setTextColor(selected ? Color.parseColor("#1e88e5") : Color.parseColor("#333333"));
		convertView.findViewById(R.id.sortord_item).setBackgroundColor(selected ? Color.parseColor("#e3f2fd") : Color.WHITE);
		return convertView;
	}
}
