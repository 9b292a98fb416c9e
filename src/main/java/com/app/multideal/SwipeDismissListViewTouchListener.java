/*
 * Turns a sideways drag on a list row into a dismissal. ACTION_DOWN records the touched row if it
 * is a deal row that canDismiss allows. ACTION_MOVE, once the drag passes the touch slop, cancels
 * the list's own handling and moves the row with the finger. ACTION_UP snaps the row back and, if
 * the drag went past a third of the list width, reports that single position to onDismiss. The
 * fields carry the gesture from one event to the next, so events must arrive in down, move, up
 * order.
 */
package com.app.multideal;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Set on a ListView: a row dragged sideways follows the finger and, released beyond a third of
 * the list width, is passed to DismissCallbacks.onDismiss.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface DismissCallbacks {
		boolean canDismiss(int position);
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private ListView list_view;
	private DismissCallbacks callbacks;
	private int slop;
	private float down_x;
	private int down_position;
	/**
	 * Null means the current gesture is ignored: every later event returns false, so the list
	 * handles it as usual.
	 */
	private View down_view;
	private boolean swiping;

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		this.list_view = listView;
		this.callbacks = callbacks;
		slop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			swiping = false;
			down_x = event.getX();
			// pointToPosition gives INVALID_POSITION when no row lies under the finger, which the
			// first check below catches.
			down_position = list_view.pointToPosition((int) event.getX(), (int) event.getY());
			// footer rows are not deals
			if (down_position != ListView.INVALID_POSITION
					&& down_position < list_view.getCount() - list_view.getFooterViewsCount()
					&& callbacks.canDismiss(down_position))
				down_view = list_view.getChildAt(down_position - list_view.getFirstVisiblePosition());
			else
				down_view = null;
			// Returning false leaves the down event to the list, so taps and scrolls still start
			// normally.
			return false;
		case MotionEvent.ACTION_MOVE:
			if (down_view == null)
				return false;
			float dx = event.getX() - down_x;
			// With a slop of 16 px, for example, a 10 px drag keeps swiping false and the list
			// keeps scrolling; 20 px starts the swipe.
			if (!swiping && Math.abs(dx) > slop) {
				swiping = true;
				// the list stops its own click and scroll handling
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				list_view.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (swiping) {
				down_view.setTranslationX(dx);
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (down_view == null)
				return false;
			boolean was_swiping = swiping;
			down_view.setTranslationX(0);
			// The threshold uses integer division, so a 900 px list needs more than 300 px: a
			// release 350 px from the start dismisses, 250 px does not. ACTION_CANCEL never
			// dismisses.
			if (was_swiping && event.getActionMasked() == MotionEvent.ACTION_UP
					&& Math.abs(event.getX() - down_x) > list_view.getWidth() / 3)
				callbacks.onDismiss(list_view, new int[] { down_position });
			down_view = null;
			swiping = false;
			// True only after a swipe, so the list does not also treat the release as a click.
			return was_swiping;
		}
		return false;
	}
}
