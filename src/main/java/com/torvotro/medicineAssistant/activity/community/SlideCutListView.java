package com.torvotro.medicineAssistant.activity.community;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * 可滑动删除的列表：横向滑过一行宽度的三分之一（或快速横扫）松手后回调removeItem
 */
public class SlideCutListView extends ListView {
	/**
	 * In pixels per second, matching computeCurrentVelocity(1000).
	 */
	private static final int SNAP_VELOCITY = 1000;
	private RemoveListener removeListener;
	private VelocityTracker velocityTracker;
	private View itemView;
	private int slidePosition;
	private float downX, downY;
	private boolean sliding;
	private int touchSlop;

	public enum RemoveDirection {
		RIGHT, LEFT
	}

	public interface RemoveListener {
		void removeItem(RemoveDirection direction, int position);
	}

	public SlideCutListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setRemoveListener(RemoveListener removeListener) {
		this.removeListener = removeListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			sliding = false;
			slidePosition = pointToPosition((int) downX, (int) downY);
			// getChildAt indexes visible children, hence the offset by the first visible position.
			itemView = slidePosition == INVALID_POSITION ? null : getChildAt(slidePosition - getFirstVisiblePosition());
			velocityTracker = VelocityTracker.obtain();
			velocityTracker.addMovement(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			// A touch that did not start on a row never slides, and the list handles it normally.
			if (itemView == null) {
				break;
			}
			velocityTracker.addMovement(ev);
			float dx = ev.getX() - downX;
			// A slide starts only when horizontal movement passes the touch slop and exceeds
			// vertical movement.
			if (!sliding && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				// From here on the row follows the finger; the list drops its press and click.
				sliding = true;
				// Stops parents from taking over the gesture mid-slide.
				getParent().requestDisallowInterceptTouchEvent(true);
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			if (sliding) {
				itemView.setTranslationX(dx);
				// Consumed so the list does not scroll while the row moves.
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Null when no DOWN was seen for this gesture.
			if (velocityTracker != null) {
				velocityTracker.addMovement(ev);
				velocityTracker.computeCurrentVelocity(1000);
				float velocityX = velocityTracker.getXVelocity();
				velocityTracker.recycle();
				velocityTracker = null;
				if (sliding) {
					float distance = ev.getX() - downX;
					// A fling counts only when its velocity points the same way as the distance
					// moved.
					boolean fling = Math.abs(velocityX) > SNAP_VELOCITY && velocityX * distance > 0;
					// CANCEL always snaps back. Example: on a list 1080 px wide, a slide beyond
					// 360 px removes the row.
					if (ev.getActionMasked() == MotionEvent.ACTION_UP
							&& (Math.abs(distance) > getWidth() / 3 || fling)) {
						// Reset first, because the row view will be reused for another item.
						itemView.setTranslationX(0);
						// setRemoveListener must have been called.
						removeListener.removeItem(distance > 0 ? RemoveDirection.RIGHT : RemoveDirection.LEFT, slidePosition);
					} else {
						itemView.animate().translationX(0).setDuration(200);
					}
					sliding = false;
					itemView = null;
					return true;
				}
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
