/*
 * Advances the welcome ViewPager on a timer: one shared instance posts a Runnable on the main
 * looper every INTERVAL_MS, and the Runnable posts itself again until the bound screen is
 * finishing or destroyed. getInstance binds the screen, and start must be called to begin the
 * ticks.
 */
package z2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fr.magasinsu.app.R;

/**
 * Turns the welcome slides (R.id.pagerWelcome of the given screen) to the next one at a fixed
 * interval, back to the first after the last, until that screen is gone.
 */
public class SlidersIntervalsHandler {

    static final long INTERVAL_MS = 5000L;

    private static SlidersIntervalsHandler instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity activity;

    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            // Clearing the reference here ends the loop without posting again and stops the gone
            // screen from being held.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                activity = null;
                return;
            }
            ViewPager pager = activity.findViewById(R.id.pagerWelcome);
            PagerAdapter adapter = pager == null ? null : pager.getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                // The modulo wraps the last page round to the first: with 3 pages, page 2 goes to
                // (2 + 1) % 3 = 0.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % adapter.getCount(), true);
            }
            // The task is posted again even when the pager or its adapter is missing, so it keeps
            // checking until the screen goes away.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    private SlidersIntervalsHandler() {
    }

    /** The one handler, now working for the screen given (the context of the welcome slides). */
    public static synchronized SlidersIntervalsHandler getInstance(Context context) {
        if (instance == null) {
            instance = new SlidersIntervalsHandler();
        }
        // A context that is not an Activity unbinds the screen, so the next tick stops the loop.
        instance.activity = context instanceof Activity ? (Activity) context : null;
        return instance;
    }

    public void start() {
        // Removing the pending tick first keeps repeated calls to start from running two loops at
        // twice the pace.
        handler.removeCallbacks(advance);
        handler.postDelayed(advance, INTERVAL_MS);
    }
}
