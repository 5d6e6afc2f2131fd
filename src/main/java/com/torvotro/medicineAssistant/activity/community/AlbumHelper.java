package com.torvotro.medicineAssistant.activity.community;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 从媒体库读取图片，按目录分组
 */
public class AlbumHelper {
	/**
	 * One process-wide instance, so all screens share the cached buckets.
	 */
	private static AlbumHelper instance;
	private ContentResolver cr;
	private Map<String, ImageBucket> buckets;

	public static synchronized AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	/**
	 * A new init drops the list read before, so each screen sees the current images.
	 */
	public void init(Context context) {
		cr = context.getContentResolver();
		buckets = null;
	}

	/**
	 * Requires init first, since cr is null until then. refresh forces a new query; otherwise the
	 * cached map is reused. The returned list is new on each call, but the bucket objects in it
	 * are shared.
	 */
	public List<ImageBucket> getImagesBucketList(boolean refresh) {
		if (refresh || buckets == null) {
			// LinkedHashMap keeps buckets in the order their first image came from the cursor.
			buckets = new LinkedHashMap<String, ImageBucket>();
			String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA };
			Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);
			// A null cursor leaves the map empty, so an empty list is returned.
			if (cur != null) {
				while (cur.moveToNext()) {
					String bucketId = cur.getString(cur.getColumnIndexOrThrow(columns[1]));
					ImageBucket bucket = buckets.get(bucketId);
					if (bucket == null) {
						bucket = new ImageBucket();
						bucket.bucketName = cur.getString(cur.getColumnIndexOrThrow(columns[2]));
						bucket.imageList = new ArrayList<ImageItem>();
						buckets.put(bucketId, bucket);
					}
					ImageItem item = new ImageItem();
					item.imageId = cur.getString(cur.getColumnIndexOrThrow(columns[0]));
					item.imagePath = cur.getString(cur.getColumnIndexOrThrow(columns[3]));
					bucket.imageList.add(item);
					// count always equals imageList.size().
					bucket.count++;
				}
				cur.close();
			}
		}
		return new ArrayList<ImageBucket>(buckets.values());
	}
}
