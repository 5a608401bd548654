/*
 * A ListView that takes every touch away from its own rows and, while it is scrolled away from its
 * top, asks its parent to stop intercepting touches so the list keeps the gesture.
 */
package fr.tallano.systemeu.component_custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetListView extends ListView {

    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isAtEdge(AbsListView listView) {
        if (listView != null && listView.getChildCount() > 0) {
            // True unless the first visible row is position 0 with its top at y 0; lastItemVisible
            // also requires this, so the result equals scrolledFromTop.
            boolean scrolledFromTop = !(listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() == 0);
            boolean lastItemVisible = scrolledFromTop && listView.getLastVisiblePosition() == listView.getChildCount();
            return scrolledFromTop || lastItemVisible;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Claiming every event sends all touches to onTouchEvent below rather than to the row
        // views.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isAtEdge(this)) {
            ViewParent parentView = getParent();
            parentView.requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(event);
    }


}
