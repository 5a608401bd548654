/*
 * Common base for the app's screens. onCreate stores the application in app, and onResume makes
 * the screen app.currentActivity, so the application's data hooks reach whichever screen is in
 * front. showProgress and hideProgress share one lazily built overlay and a main-thread Handler
 * that runs the timeout, which onDestroy cancels. The many empty methods are points for subclasses
 * to override.
 */
package base;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import d3.Retail;
import fr.magasinsu.app.R;
import fr.tallano.systemeu.SystemeUApplication;
import r2.ConfirmDialog;
import r2.MessageDialog;
import v2.DialogListener;

/**
 * Base of every screen: the application field, the loading overlay, the message dialogs, the
 * screen transitions and the hooks the application calls on the current activity.
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Only set once onCreate has run, so subclasses must call super.onCreate before they use it.
     */
    public SystemeUApplication app;
    /** Milliseconds after which a shown loading overlay hides itself; 0 = never. */
    public int loadingTimeout;

    private FrameLayout progressOverlay;
    /**
     * Bound to the main looper, so the timeout runs on the UI thread whatever thread called
     * showProgress.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideProgress();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (SystemeUApplication) getApplication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so coming back to a screen makes it current again.
        app.currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        // Drops a pending timeout so that it cannot run hideProgress for a destroyed screen.
        handler.removeCallbacks(hideRunnable);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
    }

    /** Shows the one loading overlay over the screen (again shown = still one). */
    public void showProgress() {
        // Posted to the UI thread, so it may be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressOverlay == null) {
                    progressOverlay = new FrameLayout(BaseActivity.this);
                    progressOverlay.setBackgroundColor(Color.argb(96, 0, 0, 0));
                    // Swallows the taps meant for the screen below while loading.
                    progressOverlay.setClickable(true);
                    ProgressBar bar = new ProgressBar(BaseActivity.this);
                    bar.setIndeterminate(true);
                    progressOverlay.addView(bar, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                }
                // Attached only when it is not already on screen, so repeated calls never stack
                // overlays.
                if (progressOverlay.getParent() == null) {
                    addContentView(progressOverlay, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                // Keeps the overlay above any content added after it.
                progressOverlay.bringToFront();
                // Each show restarts the timer. With loadingTimeout at 5000, a show at 0 ms and
                // another at 3000 ms hide the overlay at 8000 ms.
                handler.removeCallbacks(hideRunnable);
                if (loadingTimeout > 0) {
                    handler.postDelayed(hideRunnable, loadingTimeout);
                }
            }
        });
    }

    public void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(hideRunnable);
                // The overlay is detached but kept, so the next show reuses it. Hiding when
                // nothing is shown does nothing.
                if (progressOverlay != null && progressOverlay.getParent() != null) {
                    ((ViewGroup) progressOverlay.getParent()).removeView(progressOverlay);
                }
            }
        });
    }

    public void showMessage(String title, String message) {
        new MessageDialog(this, title, message).show();
    }

    public void showAlertWithAction(String title, String message, Runnable onDismiss) {
        new MessageDialog(this, title, message, onDismiss).show();
    }

    public static void showConfirmDialog(Activity activity, String title, String message, String positiveLabel,
                                         String negativeLabel, DialogListener listener) {
        // ConfirmDialog takes the negative label before the positive one.
        new ConfirmDialog(title, message, negativeLabel, positiveLabel, activity, listener).show();
    }

    public void applyTransition(int enterAnim, int exitAnim) {
        overridePendingTransition(enterAnim, exitAnim);
    }

    /** The reverse of the forward slide: the screen comes back from the left. */
    public void applyBackTransition() {
        // For the animation to apply, this must be called right after finish or startActivity.
        overridePendingTransition(R.anim.translate_left_1, R.anim.translate_left_2);
    }

    // Steps a screen may fill in; the base has nothing to do at these points.
    public void initLayout() {
    }

    public void onLayoutReady() {
    }

    public void prepareNavigation() {
    }

    public void onProductShown() {
    }

    public void clearState() {
    }

    /** A store was picked in a store list; screens that take a store override it. */
    public void onRetailSelected(Retail retail) {
    }

    protected void onShoppingListUpdated() {
    }

    protected void onShoppingListCleared(int quantity) {
    }

    protected void onRetailLoaded() {
    }

    protected void onRetailError(int code) {
    }

    // Hooks the application calls on the current activity when its data changes.
    public void onScanDataUpdated() {
    }

    public void onListDataUpdated() {
    }

    public void onNewsUpdated() {
    }

    public void onCatalogueUpdated() {
    }

    public void onShoppingListsLoaded() {
    }

    public void refreshHeader() {
    }
}
