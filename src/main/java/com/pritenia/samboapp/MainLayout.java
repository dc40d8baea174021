/*
 * Implements a sliding side menu: child 0 is the menu and child 1 is the content, which is shifted
 * right by contentXOffset to uncover the menu underneath. toggleMenu starts a Scroller animation,
 * and MenuRunnable polls it through the Handler every QUERY_INTERVAL ms, moving the content each
 * step until the scroll ends and the state settles. Dragging the content moves it directly, and
 * releasing it starts an animation in the direction of the last move. The state goes HIDDEN,
 * SHOWING, SHOWN, HIDING, and while it is SHOWING or HIDING both toggles and touches are ignored.
 */
package com.pritenia.samboapp;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class MainLayout extends LinearLayout {
	
	private static final int SLIDING_DURATION = 500;
	private static final int QUERY_INTERVAL = 16;
	/**
	 * Static, so every MainLayout shares one margin; each onMeasure overwrites it, and 150 only
	 * holds until the first measure.
	 */
	private static int menuRightMargin = 150;
	private View menu;
	private View content;
	/**
	 * Current shift of the content in px: 0 when hidden and up to the menu width when shown; drag
	 * and animation both keep it equal to the real offset of the content view.
	 */
	private int contentXOffset;
	/**
	 * The Scroller moves no view itself; it only produces x values that adjustContentPosition
	 * applies to the content.
	 */
	private Scroller menuScroller = new Scroller(getContext(), new EaseInInterpolator());
	private Runnable menuRunnable = new MenuRunnable();
	private Handler menuHandler = new Handler();
	private MenuState currentMenuState = MenuState.HIDDEN;
	int mainLayoutWidth;

	public MainLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MainLayout(Context context) {
		super(context);
	}
	
	/* * * * * * END OF CONSTRUCTORS * * * * * * * */

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The width comes from the spec and the share from the screen size. For example, on a
		// normal screen a width of 900 gives a margin of 900*10/30 = 300 and a menu 600 px wide.
		mainLayoutWidth = MeasureSpec.getSize(widthMeasureSpec);
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE){
			MainLayout.menuRightMargin = mainLayoutWidth*10/15;
        } else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE){
        	MainLayout.menuRightMargin = mainLayoutWidth*10/18;
        } else {
        	MainLayout.menuRightMargin = mainLayoutWidth*10/30;
        }
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Needs at least two children in this order; with fewer, getChildAt returns null and the
		// next line fails.
		menu = getChildAt(0);
		content = getChildAt(1);
		content.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return onContentTouch(v, event);
			}
		});
		// GONE matches the initial HIDDEN state.
		menu.setVisibility(View.GONE);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Sizes are only reset when the bounds change: the content fills the layout and the menu
		// is narrower by the margin; toggleMenu reads the menu width back from these params.
		if (changed) {
			LinearLayout.LayoutParams contentParams = (LayoutParams) content.getLayoutParams();
			contentParams.height = getHeight();
			contentParams.width = getWidth();
			LinearLayout.LayoutParams menuParams = (LayoutParams) menu.getLayoutParams();
			menuParams.height = getHeight();
			menuParams.width = getWidth() - menuRightMargin;
		}
		menu.layout(l, t, r - menuRightMargin, b);
		// Laying the content out with contentXOffset keeps an open menu open across a relayout.
		content.layout(contentXOffset + l, t, contentXOffset + r, b);
	}

	public void toggleMenu() {
		// Blocking mid-slide taps stops a second call from restarting the Scroller from a wrong
		// start point.
		if (currentMenuState == MenuState.HIDING || currentMenuState == MenuState.SHOWING) {
			return;
		}
		switch (currentMenuState) {
		case HIDDEN:
			currentMenuState = MenuState.SHOWING;
			menu.setVisibility(View.VISIBLE);
			// Slides from 0 to the menu width; with a layout 900 px wide on a normal screen the
			// content ends 600 px to the right.
			menuScroller.startScroll(0, 0, menu.getLayoutParams().width, 0, SLIDING_DURATION);
			break;
		case SHOWN:
			currentMenuState = MenuState.HIDING;
			menuScroller.startScroll(contentXOffset, 0, -contentXOffset, 0, SLIDING_DURATION);
			break;
		}
		// Starts the poll loop; adjustContentPosition keeps reposting it until the Scroller
		// reports it is done.
		menuHandler.postDelayed(menuRunnable, QUERY_INTERVAL);
		invalidate();
	}

	private void adjustContentPosition(boolean isScrolling) {
		int scrollerXOffset = menuScroller.getCurrX();
		// offsetLeftAndRight takes a delta, so the old offset is subtracted: at offset 200 with
		// the scroller at 260 the content moves 60 px.
		content.offsetLeftAndRight(scrollerXOffset - contentXOffset);
		contentXOffset = scrollerXOffset;
		invalidate();
		if (isScrolling) {
			menuHandler.postDelayed(menuRunnable, QUERY_INTERVAL);
		} else {
			// The last poll lands here and turns the transient state into its final one.
			onMenuSlidingComplete();
		}
	}

	private void onMenuSlidingComplete() {
		switch (currentMenuState) {
		case SHOWING:
			currentMenuState = MenuState.SHOWN;
			break;
		case HIDING:
			currentMenuState = MenuState.HIDDEN;
			// The menu is hidden only after the content has fully covered it again.
			menu.setVisibility(View.GONE);
			break;
		}
	}
	public boolean isMenuShown() {
		return currentMenuState == MenuState.SHOWN;
	}
	/**
	 * Drag state kept between touch events: the last raw x, whether a drag is in progress, and the
	 * last applied delta.
	 */
	int prevX = 0;
	boolean isDragging = false;
	int lastDiffX = 0;
	public boolean onContentTouch(View v, MotionEvent event) {
		boolean consumed = false;
		// Returning false during an animation keeps a drag from fighting the Scroller over
		// contentXOffset.
		if (currentMenuState == MenuState.HIDING || currentMenuState == MenuState.SHOWING) {
			return false;
		}
		// Raw screen x is used because the content view itself moves, so a view-relative x would
		// shift under the finger.
		int curX = (int)event.getRawX();
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				prevX = curX;
				consumed = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if(!isDragging){
					isDragging = true;
					menu.setVisibility(View.VISIBLE);
				}
				int diffX = curX - prevX;
				// Clamps the offset to 0..menu width: at offset 550 with a menu 600 wide, a move
				// of 100 becomes 50 and the offset stops at 600.
				if (contentXOffset + diffX <= 0) {
					diffX = -contentXOffset;
				} else if (contentXOffset + diffX > (mainLayoutWidth-menuRightMargin)) {
					diffX = (mainLayoutWidth-menuRightMargin) - contentXOffset;
				}
				content.offsetLeftAndRight(diffX);
				contentXOffset += diffX;
				invalidate();
				prevX = curX;
				lastDiffX = diffX;
				consumed = true;
				break;
			case MotionEvent.ACTION_UP:
				// Only the last move's direction decides: positive finishes opening from the
				// current offset, negative closes; when it is 0 no scroll starts and the state
				// stays as it was.
				if(lastDiffX > 0){
					currentMenuState = MenuState.SHOWING;
					menuScroller.startScroll(contentXOffset, 0, menu.getLayoutParams().width - contentXOffset, 0, SLIDING_DURATION);
				} else if(lastDiffX < 0){
					currentMenuState = MenuState.HIDING;
					menuScroller.startScroll(contentXOffset, 0, -contentXOffset, 0, SLIDING_DURATION);
				}
				menuHandler.postDelayed(menuRunnable, QUERY_INTERVAL);
				invalidate();
				isDragging = false;
				prevX = 0;
				lastDiffX = 0;
				consumed = true;
				break;
		}
		return consumed;
	}

	/**
	 * SHOWING and HIDING only last while the Scroller runs.
	 */
	private enum MenuState {
		HIDING, HIDDEN, SHOWING, SHOWN
	}

	protected class MenuRunnable implements Runnable {
		@Override
		public void run() {
			// computeScrollOffset advances the Scroller to the current time and returns false once
			// the scroll has finished.
			boolean isScrolling = menuScroller.computeScrollOffset();
			adjustContentPosition(isScrolling);
		}
	}

	protected class EaseInInterpolator implements Interpolator {
		@Override
		public float getInterpolation(float x) {
			// The curve is fast early and slow late: x of 0 gives 0, x of 0.5 gives 0.96875, and x
			// of 1 gives 1.
			return (float) Math.pow(x - 1, 5) + 1;
		}
	}
}
