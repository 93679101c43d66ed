/*
 * On each move event the row under the finger is compared with dragPosition; the adapter moves the
 * dragged row there and the view follows it. FLAG is static, so one switch affects every
 * DragListView at once. The adapter must be a DragListAdapter set directly, because onTouchEvent
 * casts getAdapter() to it.
 */
package com.EvtaTix.heat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView whose rows can be moved while FLAG is true: the pressed row follows the finger
 * through the list (moved in the adapter's data as the finger passes the other rows), and the
 * release hands the new order on through DragListAdapter.dragEnd(). While FLAG is false it is a
 * plain ListView, so taps and long presses work as usual.
 */
public class DragListView extends ListView {
	// Drag mode, switched by MainActivity's rel_drag_menu.
	public static boolean FLAG = false;

	// The row being dragged, or INVALID_POSITION when no drag runs.
	private int dragPosition = INVALID_POSITION;

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// In drag mode a press on a row takes the whole gesture from the row's views.
		if (FLAG && ev.getAction() == MotionEvent.ACTION_DOWN) {
			// A press outside any row gives INVALID_POSITION, and the gesture then goes to the
			// ListView as usual.
			dragPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (dragPosition != INVALID_POSITION)
				return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!FLAG || dragPosition == INVALID_POSITION)
			return super.onTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position != INVALID_POSITION && position != dragPosition) {
				((DragListAdapter) getAdapter()).move(dragPosition, position);
				// The dragged row is followed to its new index; a jump over several rows moves it
				// there in a single move call.
				dragPosition = position;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Reset before dragEnd so the next gesture starts fresh; a cancel also saves the order
			// reached so far.
			dragPosition = INVALID_POSITION;
			((DragListAdapter) getAdapter()).dragEnd();
			break;
		}
		return true;
	}
}
