// Stand-in for the SlidingMenu library's SlidingMenu: a small working replacement. A FrameLayout
// that takes an activity's content (or its whole window) into itself and holds a menu beside it.
// The menu is as wide as the screen less the behind offset; while it shows, the content is moved
// aside by that width (to the right for a LEFT menu, to the left for a RIGHT one). No sliding
// gestures or animation: toggle() and showContent() switch at once.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	/** setTouchModeAbove: no swipe opens the menu (the stand-in has no swipes at all). */
	public static final int TOUCHMODE_NONE = 2;

	/** attachToActivity: slide the whole window, title bar included. */
	public static final int SLIDING_WINDOW = 0;
	/** attachToActivity: slide only the content view. */
	public static final int SLIDING_CONTENT = 1;

	/** Told when the menu has opened. */
	public interface OnOpenedListener {
		void onOpened();
	}

	/** Told when the menu has closed. */
	public interface OnClosedListener {
		void onClosed();
	}

	private int mode = LEFT;
	int touchModeAbove;
	private int behindOffset;
	int shadowWidth;
	int shadowDrawableRes;
	float fadeDegree;
	private View content;
	private View menu;
	private boolean menuShowing;
	private OnOpenedListener openedListener;
	private OnClosedListener closedListener;

	public SlidingMenu(Context context) {
		super(context);
	}

	/** LEFT or RIGHT: the side the menu shows on. */
	public void setMode(int mode) {
		this.mode = mode;
		fitMenu();
	}

	public void setTouchModeAbove(int touchMode) {
		// The mode is only stored. With no swipes in the stub, every touch mode acts like
		// TOUCHMODE_NONE.
		touchModeAbove = touchMode;
	}

	/** The width of content left in sight while the menu shows, from a dimension resource. */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		fitMenu();
	}

	public void setShadowWidthRes(int resId) {
		// Shadow width, shadow drawable and fade degree are only stored; the stub draws no shadow
		// or fade, unlike the SlidingMenu library.
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		shadowDrawableRes = resId;
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	/**
	 * Puts this view where the activity's content view was (SLIDING_CONTENT) or where the window's
	 * top view was (SLIDING_WINDOW), and holds that view as its content.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup host = slideStyle == SLIDING_WINDOW
				? (ViewGroup) activity.getWindow().getDecorView()
				: (ViewGroup) activity.findViewById(android.R.id.content);
		View child = host.getChildAt(0);
		host.removeView(child);
		host.addView(this, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		content = child;
		addView(child, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Inflates the menu layout into this view, hidden, under the content. */
	public void setMenu(int layoutRes) {
		if (menu != null)
			removeView(menu);
		menu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
		menu.setVisibility(menuShowing ? VISIBLE : GONE);
		addView(menu, 0);
		fitMenu();
	}

	/** Opens the menu when it is closed, closes it when it is open. */
	public void toggle() {
		if (menuShowing)
			showContent();
		else
			showMenu();
	}

	/** Closes the menu, bringing the content back. */
	public void showContent() {
		if (!menuShowing)
			return;
		menuShowing = false;
		if (menu != null)
			menu.setVisibility(GONE);
		if (content != null)
			content.setTranslationX(0);
		// Listeners are told at once, not after a slide animation ends as in the library.
		if (closedListener != null)
			closedListener.onClosed();
	}

	private void showMenu() {
		if (menuShowing)
			return;
		menuShowing = true;
		if (menu != null)
			menu.setVisibility(VISIBLE);
		if (content != null)
			content.setTranslationX(mode == RIGHT ? -menuWidth() : menuWidth());
		if (openedListener != null)
			openedListener.onOpened();
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		openedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}

	private int menuWidth() {
		return Math.max(0, getResources().getDisplayMetrics().widthPixels - behindOffset);
	}

	/** Gives the menu its width and side. */
	private void fitMenu() {
		if (menu == null)
			return;
		menu.setLayoutParams(new FrameLayout.LayoutParams(menuWidth(), LayoutParams.MATCH_PARENT,
				mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT));
		if (menuShowing && content != null)
			content.setTranslationX(mode == RIGHT ? -menuWidth() : menuWidth());
	}
}
