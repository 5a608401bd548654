/*
 * Adds a touch listener to each tab view found in the activity and reports a release inside the
 * tab as a selection by index. The touch listener returns false, so the event still reaches the
 * view's click handling after onTabSelected has run.
 */
package utils;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import fr.magasinsu.app.R;

/**
 * Watches the five tabs of the main screen (0 home, 1 store, 2 card, 3 lists, 4 agenda) and calls
 * onTabSelected when one is tapped, before the tab's own click runs. It listens to touches, so the
 * screen keeps the tabs' click listeners for itself.
 */
public class TabSelectionListener {

    /**
     * A tab's position in this array is the index given to onTabSelected; reordering it changes
     * the meaning of every index.
     */
    private static final int[] TAB_IDS = {R.id.LinearLayoutHome, R.id.LinearLayoutMyPosition,
            R.id.LinearLayoutCardU, R.id.LinearLayoutMyList, R.id.LinearLayoutAgenda};

    public TabSelectionListener(Activity activity) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            View tab = activity.findViewById(TAB_IDS[i]);
            // A tab missing from the layout is skipped, and the other tabs keep their array index.
            if (tab == null) {
                continue;
            }
            // Copied into a final local so each listener captures its own tab's index.
            final int index = i;
            tab.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Only a release inside the view counts. Touch coordinates are relative to the
                    // view, so lifting the finger after dragging off the tab, for example at x =
                    // -5, selects nothing.
                    if (event.getAction() == MotionEvent.ACTION_UP && event.getX() >= 0 && event.getY() >= 0
                            && event.getX() <= view.getWidth() && event.getY() <= view.getHeight()) {
                        onTabSelected(index);
                    }
                    return false;
                }
            });
        }
    }

    /** Called with the index of the tapped tab; screens override it. */
    public void onTabSelected(int index) {
    }
}
