package com.torvotro.medicineAssistant.activity.community;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 显示在目标控件右上角的数字角标（未读消息数）
 */
public class BadgeView extends TextView {
	private GradientDrawable background = new GradientDrawable();

	/**
	 * In a RelativeLayout the badge is aligned to the target's top right corner; elsewhere the
	 * target is wrapped in a FrameLayout that holds it and the badge.
	 */
	public BadgeView(Context context, View target) {
		super(context);
		// Sizes are in dp. For example, at density 2 the padding is 10 px, the minimum width and
		// height are 36 px, and the radius is 18 px, half the height, so the ends are round.
		float density = getResources().getDisplayMetrics().density;
		int padding = (int) (5 * density);
		setPadding(padding, 0, padding, 0);
		setMinWidth((int) (18 * density));
		setGravity(Gravity.CENTER);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		background.setCornerRadius(9 * density);
		background.setColor(0xffff0000);
		setBackgroundDrawable(background);
		setTextColor(0xffffffff);
		// Hidden until show() is called.
		setVisibility(View.GONE);
		// The target must already be attached to a parent.
		ViewGroup parent = (ViewGroup) target.getParent();
		if (parent instanceof RelativeLayout) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (18 * density));
			// The rules use target.getId(), so in a RelativeLayout the target needs an id.
			lp.addRule(RelativeLayout.ALIGN_TOP, target.getId());
			lp.addRule(RelativeLayout.ALIGN_RIGHT, target.getId());
			parent.addView(this, lp);
		} else {
			// Keeps the target's slot and layout params so the wrapper takes its exact place.
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams targetLp = target.getLayoutParams();
			parent.removeView(target);
			FrameLayout container = new FrameLayout(context);
			// Inside the wrapper the target keeps its own width and height.
			container.addView(target, new FrameLayout.LayoutParams(targetLp.width, targetLp.height));
			container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (18 * density), Gravity.TOP | Gravity.RIGHT));
			parent.addView(container, index, targetLp);
		}
	}

	public void setBadgeBackgroundColor(int color) {
		background.setColor(color);
		invalidate();
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
