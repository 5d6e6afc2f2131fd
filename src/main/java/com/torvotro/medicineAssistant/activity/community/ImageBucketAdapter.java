package com.torvotro.medicineAssistant.activity.community;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvotro.medicineAssistant.R;

import java.util.List;

/**
 * 图片目录：每个目录显示第一张图片、目录名和图片数
 */
public class ImageBucketAdapter extends BaseAdapter {
	private Activity act;
	private List<ImageBucket> dataList;

	public ImageBucketAdapter(Activity act, List<ImageBucket> list) {
		this.act = act;
		this.dataList = list;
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
			// Inflate only when the view is not recycled; every field is rebound below because
			// views are reused.
			convertView = act.getLayoutInflater().inflate(R.layout.gridview_item_imagebucket, parent, false);
		}
		ImageBucket bucket = dataList.get(position);
		((TextView) convertView.findViewById(R.id.name)).setText(bucket.bucketName);
		((TextView) convertView.findViewById(R.id.count)).setText("(" + bucket.count + ")");
		// AlbumHelper creates a bucket only while adding an image, so index 0 exists. The cover is
		// decoded to at most 200 px and uses thumbnailPath when it is set.
		ImageItem first = bucket.imageList.get(0);
		((ImageView) convertView.findViewById(R.id.image)).setImageBitmap(
				Bimp.decode(first.thumbnailPath != null ? first.thumbnailPath : first.imagePath, 200));
		return convertView;
	}
}
