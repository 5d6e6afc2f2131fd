package com.torvotro.medicineAssistant.activity.community;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.zenrorio.saf.inject.Injector;
import cn.zenrorio.saf.inject.annotation.InjectView;

import com.torvotro.medicineAssistant.R;
import com.torvotro.medicineAssistant.activity.BaseActivity;
import com.torvotro.medicineAssistant.util.AsyncImageLoader;

/**
 * 查看大图：显示传入的图片"picBitmap"，没有时按地址"picPath"加载；点击图片关闭
 */
public class PictureActivity extends BaseActivity {
	@InjectView private ImageView picture;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture);
		// Must follow setContentView; the field name "picture" must match the view id.
		Injector.injectInto(this);
		// A passed bitmap takes precedence over picPath.
		Bitmap bitmap = getIntent().getParcelableExtra("picBitmap");
		if (bitmap != null) {
			picture.setImageBitmap(bitmap);
		} else {
			// Returns a cached drawable, or null and later calls imageLoaded on the main thread.
			Drawable cachedImage = new AsyncImageLoader().loadDrawable(getIntent().getStringExtra("picPath"),
					new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable) {
							picture.setImageDrawable(imageDrawable);
						}

						@Override
						public Drawable returnImageLoaded(Drawable imageDrawable) {
							return imageDrawable;
						}
					});
			if (cachedImage != null) {
				picture.setImageDrawable(cachedImage);
			}
		}
		picture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
