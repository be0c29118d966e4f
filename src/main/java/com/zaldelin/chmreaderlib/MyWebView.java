/*
 * A WebView that turns volume keys, d-pad keys and taps in the top or bottom fifth into scrolling
 * by a page, or into moving to the previous or next document through the viewer. It also lets the
 * right 50 pixels be dragged as a scrollbar, and in fullscreen mode it toggles the system bars on
 * tap and hides them on scroll. onTouchEvent runs the scrollbar handling first and feeds the
 * gesture detector and the WebView only when that does not take the event. Each system UI change
 * is copied to the action bar and timestamped, so a scroll right after a change does not hide the
 * bars again.
 */
package com.zaldelin.chmreaderlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

public class MyWebView extends WebView implements GestureDetector.OnGestureListener,
		View.OnSystemUiVisibilityChangeListener {

	private GestureDetector gestureDetector;
	float thumbOffset;
	boolean dragging;

	/**
	 * Stays null when the hosting context is not a CHMViewerActivity.
	 */
	private CHMViewerActivity viewer;

	private long lastUiChangeTime;
	private boolean fullscreen;
	/**
	 * visibleFlags keep the layout stable and drawn behind the bars; hiddenFlags also hide both
	 * bars in immersive mode, where an edge swipe brings them back.
	 */
	private int visibleFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
	private int hiddenFlags = visibleFlags | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE;

	public MyWebView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		try {
			viewer = (CHMViewerActivity) context;
		} catch (ClassCastException e) {
			Log.e("MyWebView", "error case to CHMViewer", e);
		}

		gestureDetector = new GestureDetector(context, this);
		setOnSystemUiVisibilityChangeListener(this);
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		try {
			if (CHMPrefs.isVolumeButtonsToTurnPages()) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					// pageUp returns false when it cannot scroll, so a press at the top opens the
					// previous document instead.
					if(!pageUp(false))
						viewer.navigateTo(CHMViewerActivity.NavigationTarget.previous);
					return true;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					if(!pageDown(false))
						viewer.navigateTo(CHMViewerActivity.NavigationTarget.next);
					return true;
				}
			}

		} catch (Exception e) {
			Log.e("MyWebView", "onKeyUp", e);
		}
		return super.onKeyUp(keyCode, event);
	}

	@SuppressLint({ "NewApi", "InlinedApi" })
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		try {

			if (CHMPrefs.isVolumeButtonsToTurnPages()) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					// The key-down is swallowed so the volume does not change and the page turns
					// only once, on key-up.
					return true;
				}
			}

			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if(canGoBack()){
					goBack();
					return true;
				}
			}

			// The WebView gets the key first; the d-pad cases below run only when it did not use
			// the key.
			if (super.onKeyDown(keyCode, event)) {
				return true;
			}

			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				return viewer.navigateTo(CHMViewerActivity.NavigationTarget.previous);
			case KeyEvent.KEYCODE_DPAD_UP:
				goBack();
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				return viewer.navigateTo(CHMViewerActivity.NavigationTarget.next);
			case KeyEvent.KEYCODE_SEARCH:
				viewer.showSearch();
				return true;
			}
		} catch (Exception e) {
			Log.e("MyWebView", "onKeyDown", e);

		}
		// Exceptions are logged and the key is reported as unhandled.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Records the current zoom as a percent on every touch; a scale of 1.5 stores 150.
		CHMApp.getRecentFile().zoom = (int) (getScale() * 100);
		// When the scrollbar drag consumes a move, neither the gesture detector nor the WebView
		// sees it.
		if (!handleScrollbarTouch(event)) {
			gestureDetector.onTouchEvent(event);
			if (!super.onTouchEvent(event)) {
				return false;
			}
		}

		return true;
	}

	// Lets the user drag the scrollbar thumb along the right edge of the view.
	public boolean handleScrollbarTouch(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Touches left of the right 50 pixels are left to normal handling.
			if (event.getX() < getWidth() - 50) {
				
				return false;
			}

			// Scroll values are mapped to view pixels by extent/range; with extent 800, range 4000
			// and offset 1000, scaling is 0.2, the top is 200 and the bottom is 0.2*1800 = 360.
			final float scaling = (float) computeVerticalScrollExtent() / computeVerticalScrollRange();
			float thumbTop = scaling * computeVerticalScrollOffset();
			float thumbBottom = ((float) computeVerticalScrollExtent() / computeVerticalScrollRange())
					* (computeVerticalScrollExtent() + computeVerticalScrollOffset());
			// Thumbs shorter than 50 pixels get 30 extra pixels on each side so they are easier to
			// hit.
			if (thumbBottom - thumbTop < 50) {
				thumbTop -= 30;
				thumbBottom += 30;
			}

			if (event.getY() > thumbTop && event.getY() < thumbBottom) {
				thumbOffset = event.getY() - thumbTop;
				dragging = true;
				// A down on the thumb still returns false so the WebView sees it; only the later
				// moves are consumed.
				return false;
			}

			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging)
				break;

			final float vertScrollRange = computeVerticalScrollRange();
			final float scrollFactor = vertScrollRange / computeVerticalScrollExtent();
			final float newY = event.getY();
			final float deltaY = newY - thumbOffset;

			// Maps the finger back to a scroll offset; with the numbers above, a finger at 300
			// with a thumbOffset of 100 gives 5*200 = 1000.
			final float desiredY = scrollFactor * deltaY;

			// Scrolls only when the new top stays within 0..range-extent, give or take a pixel;
			// the move is consumed even when it is out of range.
			if (desiredY > -1 && desiredY + computeVerticalScrollExtent() < vertScrollRange + 1) {
				scrollTo(0, (int) desiredY);
			}
			return true;
		case MotionEvent.ACTION_UP:
			dragging = false;
			break;
		}
		return false;
	}

	public void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
		// On API 17 and lower the window's fullscreen flag is set as well; the system UI flags are
		// set on every version.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1){
			if (fullscreen)
				viewer.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			else
				viewer.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		// fullscreen decides whether taps and scrolls may toggle the bars later. When it is false,
		// the plain visible state is set.
		if(!fullscreen){
			setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		} else {
			setNavVisibility(true);
		}
	}

	void setNavVisibility(boolean visible) {
        setSystemUiVisibility(visible ? visibleFlags : hiddenFlags);
	}

	@SuppressLint("InlinedApi")
	private boolean isChromeVisible() {
        return (getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
    }

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		HitTestResult hitTest = getHitTestResult();
		if(hitTest!=null){
			switch (hitTest.getType()) {
			
			case HitTestResult.IMAGE_TYPE:
				String extra = hitTest.getExtra();
				// Taps on images whose URL ends in these two names return false before any page
				// turn or bar toggle.
				if(extra!=null && (extra.endsWith("/as/cf.png") || extra.endsWith("/as/of.png"))){
					return false;
				}
				break;
			case HitTestResult.ANCHOR_TYPE:
			case HitTestResult.IMAGE_ANCHOR_TYPE:
			case HitTestResult.SRC_ANCHOR_TYPE:
			case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
				// Taps on links are left to the page, with no page turn or bar toggle.
				return false;
			}
		}
		boolean clickToTurnPages = CHMPrefs.isClickToTurnPages();
		// The top and bottom fifths are the edges; with a height of 1000, y below 200 goes back
		// and y above 800 goes forward.
		boolean edgePrev = clickToTurnPages && event.getY() < getHeight() * 1 / 5;
		boolean edgeNext = clickToTurnPages && event.getY() > getHeight() * 4 / 5;
		
		try {
			if (edgeNext) {
				if(!pageDown(false))
					viewer.navigateTo(CHMViewerActivity.NavigationTarget.next);
				return true;
			} else if (edgePrev) {
				if(!pageUp(false))
					viewer.navigateTo(CHMViewerActivity.NavigationTarget.previous);
				return true;
			}
		} catch (Exception e) {
			Log.e("MyWebView", "onKeyUp", e);
		}
		
		// This is reached with an edge flag set only if page turning threw; the bars are then left
		// alone.
		if (fullscreen && !edgeNext && !edgePrev) {
			setNavVisibility(!isChromeVisible());
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// A scroll within 200 ms of the last system UI change leaves the bars shown.
		if (fullscreen && isChromeVisible() && System.currentTimeMillis() - lastUiChangeTime > 200) {
			setNavVisibility(false);
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public void onSystemUiVisibilityChange(@SuppressLint("InlinedApi") int visibility) {
		lastUiChangeTime = System.currentTimeMillis();
		// The action bar follows the FULLSCREEN bit read back from getSystemUiVisibility, not from
		// the visibility argument.
		if (isChromeVisible() && !viewer.getActionBar().isShowing()) {
			viewer.getActionBar().show();
		}
		if (!isChromeVisible() && viewer.getActionBar().isShowing()) {
			viewer.getActionBar().hide();
		}
	}
}
