/*
 * Watches each touch after the list's normal handling and never consumes it. A press made while
 * the list is at its top stores its y in downY. A release far enough below that point adds the
 * header once and calls the listener, but only if a listener is set and no refresh is running. The
 * refreshing flag blocks new triggers until onRefreshFinish removes the header.
 */
package com.torvotro.medicineAssistant.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.torvotro.medicineAssistant.R;

/**
 * 下拉刷新列表：在顶部下拉松手后显示刷新头并回调onRefresh()，onRefreshFinish()后移除刷新头。
 * 刷新头只在刷新期间加入列表，其余时间位置与适配器一致。
 */
public class RefreshListView extends ListView {
	/** 触发刷新的下拉距离(dp) */
	private static final int PULL_DISTANCE = 60;
	private View header;
	private OnRefreshListener listener;
	private boolean refreshing;
	private float downY = -1;

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = LayoutInflater.from(context).inflate(R.layout.listview_refresh_header, this, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = isAtTop() ? ev.getY() : -1;
		} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			if (ev.getAction() == MotionEvent.ACTION_UP && downY >= 0 && !refreshing && listener != null && isAtTop()
					&& ev.getY() - downY > PULL_DISTANCE * getResources().getDisplayMetrics().density) {
				refreshing = true;
				addHeaderView(header, null, false);
				listener.onRefresh();
			}
			downY = -1;
		}
		return handled;
	}

	private boolean isAtTop() {
		// An empty list counts as at top; otherwise the first row must be visible and not scrolled
		// above the top padding.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	/** 刷新结束，移除刷新头 */
	public void onRefreshFinish() {
		refreshing = false;
		removeHeaderView(header);
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
