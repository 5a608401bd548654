/*
 * Tells a listener when horizontal scrolling has come to rest, by polling the scroll position
 * after a caller starts a check. Each poll compares the current offset with the one stored by the
 * previous poll, and reposts itself until the two match.
 */
package fr.tallano.systemeu.component_custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ListViewSwipeCustom extends HorizontalScrollView {

    private int scrollCheckDelay = 100;
    private int lastScrollX;
    private OnScrollStoppedListener scrollStoppedListener;

    public ListViewSwipeCustom(Context context, AttributeSet set) {
        super(context, set);
    }

    /**
     * Stores the current offset and schedules the first poll after scrollCheckDelay milliseconds,
     * which is 100.
     */
    public void startScrollCheck() {
        lastScrollX = this.getScrollX();
        postDelayed(scrollChecker, scrollCheckDelay);
    }

    private Runnable scrollChecker = new Runnable() {
        @Override
        public void run() {
            int currentScrX = getScrollX();
            // Stopped means no movement since the last poll at a non-zero offset; the listener
            // then fires once and polling ends, because nothing is reposted.
            if (lastScrollX - currentScrX == 0 && lastScrollX != 0) {
                if (scrollStoppedListener != null) {
                    scrollStoppedListener.onScrollStopped();
                }
            } else {
                lastScrollX = getScrollX();
                postDelayed(scrollChecker, scrollCheckDelay);
            }
        }
    };

    public void setOnScrollCloseListener(OnScrollCloseListener closeListener) {

    }

    public void setOnScrollStoppedListener(OnScrollStoppedListener listener) {
        scrollStoppedListener = listener;
    }

    public interface OnScrollStoppedListener {
        void onScrollStopped();
    }

    public interface OnScrollCloseListener {

    }
}
