/*
 * A ScrollView that, on each scroll change, passes the raw positions to onAutoScroll and then
 * reports reaching the bottom, being at the top, or scrolling in between. The child is looked up
 * lazily when getView was not called.
 */
package net.torverex.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * 滚动到顶部、底部时通知监听器的ScrollView
 */
public class LazyScrollView extends ScrollView {

	private View view;
	private OnScrollListener onScrollListener;

	public LazyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 取得被滚动的内容控件
	 */
	public void getView() {
		view = getChildAt(0);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener == null)
			return;
		onScrollListener.onAutoScroll(l, t, oldl, oldt);
		if (view == null)
			view = getChildAt(0);
		// A child no taller than the view always counts as at the bottom, so onTop never fires for
		// it.
		if (view != null && t + getHeight() >= view.getHeight()) {
			// 只在到达底部时通知一次
			if (oldt + getHeight() < view.getHeight())
				onScrollListener.onBottom();
		} else if (t <= 0) {
			onScrollListener.onTop();
		} else {
			onScrollListener.onScroll();
		}
	}

	public interface OnScrollListener {
		void onTop();

		void onScroll();

		void onBottom();

		void onAutoScroll(int l, int t, int oldl, int oldt);
	}
}
