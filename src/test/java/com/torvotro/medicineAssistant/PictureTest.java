/*
 * Drives the chat's picture features end to end against the test server: picking gallery pictures
 * through the folder and grid screens, taking a camera photo, and opening a sent picture full
 * size. A Media provider registered under the media store's authority serves as the device
 * gallery, and addImage fills it with real PNG files on disk. Robolectric only records screens
 * started for a result, so each is launched by hand from its recorded intent and its result is fed
 * back with receiveResult. What reached the server is read back from store through pictures().
 */
package com.torvotro.medicineAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.torvotro.medicineAssistant.activity.community.ChatActivity;
import com.torvotro.medicineAssistant.activity.community.ImageGridActivity;
import com.torvotro.medicineAssistant.activity.community.LocalPicActivity;
import com.torvotro.medicineAssistant.activity.community.PictureActivity;
import com.torvotro.medicineAssistant.util.BaseProperties;
import com.torvotro.medicineAssistant.util.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class PictureTest extends JobTestSupport {

	/** The device's media store: rows as inserted, answered with the columns asked for. */
	public static class Media extends ContentProvider {
		/**
		 * Inserted rows in order; a row's position plus one is its _ID.
		 */
		private final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Ignores the selection, arguments and order and returns every row, cut down to the
			// asked-for columns; a column a row lacks comes back null, and callers must pass a
			// non-null projection.
			MatrixCursor c = new MatrixCursor(projection);
			for (ContentValues row : rows) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
				c.addRow(values);
			}
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Ids start at 1: the first insert gets _ID 1 and, after the add, the returned URI
			// also ends in 1, so the id and the URI always agree.
			values.put(MediaStore.Images.Media._ID, rows.size() + 1);
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void sendGalleryPicturesAndViewOne() throws Exception {
		// Registers Media under the media store's authority so the app's gallery queries reach it;
		// this has to come before addImage, which inserts through the resolver.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		File dir = Files.createTempDirectory("gallery").toFile();
		// Ten pictures go in one folder and one in another, so the folder screen should show
		// counts 10 and 1, and the grid holds more pictures than the limit of nine.
		for (int i = 0; i < 11; i++) addImage(dir, i < 10 ? "相机" : "截图", "p" + i + ".png");
		login("13800000001");
		ChatActivity chat = launch(new Intent(app(), ChatActivity.class).putExtra("communityId", 1).putExtra("otherParty", 1));
		ListView list = chat.findViewById(R.id.messageListView);
		waitFor(() -> list.getAdapter() != null);
		// Message rows before sending, to check later that exactly nine are added.
		int before = list.getAdapter().getCount();

		chat.findViewById(R.id.inputAreaOtherContent).performClick();
		chat.findViewById(R.id.localPic).performClick();
		IntentForResult toFolders = shadowOf(chat).getNextStartedActivityForResult();
		// 11111 is the request code the chat uses for the gallery; the result at the end is
		// delivered back with this same intent.
		assertEquals(11111, toFolders.requestCode);
		LocalPicActivity folders = launch(toFolders.intent);
		GridView buckets = folders.findViewById(R.id.imgGridview);
		// Each folder cell reads the name, then the count in brackets, in insertion order.
		assertEquals("相机\n(10)\n", texts(buckets.getAdapter().getView(0, null, buckets)));
		assertEquals("截图\n(1)\n", texts(buckets.getAdapter().getView(1, null, buckets)));

		shadowOf(buckets).performItemClick(0);
		IntentForResult toGrid = shadowOf(folders).getNextStartedActivityForResult();
		// The grid receives the chat's community id passed on.
		assertEquals(1, toGrid.intent.getIntExtra("communityId", 0));
		ImageGridActivity grid = launch(toGrid.intent);
		GridView images = grid.findViewById(R.id.imgGridview);
		TextView done = grid.findViewById(R.id.headerOperate);
		// With nothing chosen the server refuses the upload: the screen says so and stays.
		done.performClick();
		waitFor(() -> "发送失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(grid.isFinishing());
		// Tapping nine of the cells selects them, and the header counts them.
		for (int i = 0; i < 9; i++) images.getAdapter().getView(i, null, images).performClick();
		assertEquals("完成 (9)", done.getText().toString());
		// A tenth pick is refused with a toast, and the count stays at nine.
		images.getAdapter().getView(9, null, images).performClick();
		waitFor(() -> "最多选择9张图片".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("完成 (9)", done.getText().toString());

		done.performClick();
		waitFor(grid::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
		// Only messageType 2 messages sent by the logged-in user 1001 are counted.
		List<JSONObject> sent = pictures(1001);
		assertEquals(9, sent.size());
		assertEquals(9, store.pictures.size());
		// Each sent message names an uploaded file in messageContent, and the server holds
		// non-empty bytes under that name.
		for (JSONObject m : sent) assertTrue(store.pictures.get(m.getString("messageContent")).length > 0);

		// Results are handed back by hand: the folder screen finishes on OK, and the chat then
		// shows the nine new rows.
		shadowOf(folders).receiveResult(toGrid.intent, Activity.RESULT_OK, new Intent());
		assertTrue(folders.isFinishing());
		shadowOf(chat).receiveResult(toFolders.intent, Activity.RESULT_OK, new Intent());
		assertEquals(before + 9, list.getAdapter().getCount());

		// A tap on a sent picture shows it full size; a tap there closes it.
		list.getAdapter().getView(before, null, list).findViewById(R.id.iv_chatpicture).performClick();
		PictureActivity big = follow(chat);
		assertNotNull(((ImageView) big.findViewById(R.id.picture)).getDrawable());
		big.findViewById(R.id.picture).performClick();
		assertTrue(big.isFinishing());

		// Opened again, the chat shows the stored pictures from the server's address.
		ChatActivity again = launch(new Intent(app(), ChatActivity.class).putExtra("communityId", 1).putExtra("otherParty", 1));
		ListView list2 = again.findViewById(R.id.messageListView);
		waitFor(() -> list2.getAdapter() != null);
		int lastRow = list2.getAdapter().getCount() - 1;
		ImageView shown = list2.getAdapter().getView(lastRow, null, list2).findViewById(R.id.iv_chatpicture);
		// 64 is the width of the PNGs that addImage writes, so the wait ends only once a drawable
		// of that width is shown.
		waitFor(() -> shown.getDrawable() != null && shown.getDrawable().getIntrinsicWidth() == 64);
		shown.performClick();
		Intent full = shadowOf(again).getNextStartedActivity();
		// The last row is expected to be the ninth sent picture; the full-size screen gets the
		// configured picture path plus that file name.
		assertEquals(BaseProperties.getPicFilePath() + sent.get(8).getString("messageContent"), full.getStringExtra("picPath"));
		PictureActivity big2 = launch(full);
		waitFor(() -> ((ImageView) big2.findViewById(R.id.picture)).getDrawable() != null);
	}

	@Test
	public void sendCameraPhoto() throws Exception {
		login("13800000001");
		// A doctor dialogue this time, so the photo goes out as a message of dialogue 1.
		ChatActivity chat = launch(new Intent(app(), ChatActivity.class).putExtra("dialogueId", 1).putExtra("otherParty", 1).putExtra("userType", "doctor"));
		ListView list = chat.findViewById(R.id.messageListView);
		waitFor(() -> list.getAdapter() != null);
		chat.findViewById(R.id.inputAreaOtherContent).performClick();
		chat.findViewById(R.id.takePhoto).performClick();
		IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// 22222 is the camera request code; the photo comes back in the data extra, the way a
		// camera app returns a thumbnail.
		assertEquals(22222, camera.requestCode);

		// The photo is saved on the SD card as JPEG, uploaded, and shown once the server has it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// Three rows in total, with the new photo as the third.
		waitFor(() -> list.getAdapter().getCount() == 3);
		ImageView shown = list.getAdapter().getView(2, null, list).findViewById(R.id.iv_chatpicture);
		// The row shows the very bitmap that was handed back, not one loaded from the server.
		assertEquals(photo, ((BitmapDrawable) shown.getDrawable()).getBitmap());
		String[] saved = new File(FileUtil.SDPATH).list();
		// Exactly one file, so SDPATH has to be empty when the test starts.
		assertEquals(1, saved.length);
		assertTrue(saved[0].endsWith(".jpg"));
		List<JSONObject> sent = pictures(1001);
		assertEquals(1, sent.size());
		// The message carries belong 2 and itemId 1, the dialogue id given to the chat.
		assertEquals(2, sent.get(0).getIntValue("belong"));
		assertEquals(1, sent.get(0).getIntValue("itemId"));
		assertTrue(sent.get(0).getString("messageContent").endsWith("_photo"));
		assertTrue(store.pictures.get(sent.get(0).getString("messageContent")).length > 0);

		// Without an SD card the photo is not saved, but still sent.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// The toast is there without any waiting, while sending still goes on.
		assertEquals("保存失败，SD卡无效", ShadowToast.getTextOfLatestToast());
		waitFor(() -> list.getAdapter().getCount() == 4);
		// Two picture messages in all: the failed save does not stop the upload.
		assertEquals(2, pictures(1001).size());
	}

	/**
	 * Picture messages (messageType 2) from one user, read under the store's lock so that the list
	 * is not walked while code holding that lock changes it.
	 */
	private List<JSONObject> pictures(int from) {
		synchronized (store) {
			return store.messages.stream().filter(m -> m.getIntValue("messageType") == 2 && m.getIntValue("fromUserId") == from).collect(Collectors.toList());
		}
	}

	/**
	 * Writes a 64x48 PNG under dir/bucket/name and inserts a matching row; bucket ids come from
	 * the bucket name's hashCode, so files in one bucket share an id.
	 */
	private void addImage(File dir, String bucket, String name) throws Exception {
		File f = new File(new File(dir, bucket), name);
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", f);
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.BUCKET_ID, bucket.hashCode());
		v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
		v.put(MediaStore.Images.Media.DATA, f.getPath());
		app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
	}
}
