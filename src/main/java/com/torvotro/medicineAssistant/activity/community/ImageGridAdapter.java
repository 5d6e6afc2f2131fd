package com.torvotro.medicineAssistant.activity.community;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.torvotro.medicineAssistant.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择图片：点击图片选中或取消，最多9张
 */
public class ImageGridAdapter extends BaseAdapter {
	private Activity act;
	private List<ImageItem> dataList;
	private Handler mHandler;
	private TextCallback textcallback;
	/**
	 * Picked images, key and value both the image path, in the order they were picked.
	 */
	public Map<String, String> map = new LinkedHashMap<String, String>();

	/**
	 * Receives the number of picked images after each change.
	 */
	public interface TextCallback {
		void onListen(int count);
	}

	public ImageGridAdapter(Activity act, List<ImageItem> list, Handler mHandler) {
		this.act = act;
		this.dataList = list;
		this.mHandler = mHandler;
	}

	public void setTextCallback(TextCallback listener) {
		textcallback = listener;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = act.getLayoutInflater().inflate(R.layout.gridview_item_image, parent, false);
		}
		final ImageItem item = dataList.get(position);
		((ImageView) convertView.findViewById(R.id.image)).setImageBitmap(
				Bimp.decode(item.thumbnailPath != null ? item.thumbnailPath : item.imagePath, 200));
		((ImageView) convertView.findViewById(R.id.isselected)).setImageResource(item.isSelected
				? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
		convertView.findViewById(R.id.item_image_grid_text).setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
		// The listener is replaced on every bind, so a recycled view always acts on the item now
		// shown.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tenth pick is refused; the activity shows the limit.
				if (!item.isSelected && map.size() >= 9) {
					// Sends message what=0 to the activity's handler.
					mHandler.sendEmptyMessage(0);
					return;
				}
				// Selection is kept on the item, so it survives scrolling and view reuse.
				item.isSelected = !item.isSelected;
				if (item.isSelected) {
					// Keyed by path, so a path is counted once.
					map.put(item.imagePath, item.imagePath);
				} else {
					map.remove(item.imagePath);
				}
				// setTextCallback must be called before the first click.
				textcallback.onListen(map.size());
				// Redraws so the checkbox and overlay match isSelected.
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
}
