/*
 * Asks the application's current screen, if there is one, to reload its shopping lists on the UI
 * thread.
 */
package z2;

import base.BaseActivity;
import fr.tallano.systemeu.SystemeUApplication;

/** Tells the screen on show that the content of a shopping list changed. */
public class ShoppingListNotifier {

    private final SystemeUApplication app;

    public ShoppingListNotifier(SystemeUApplication app) {
        this.app = app;
    }

    public void notifyListChanged() {
        // Read once into a final local so the posted task uses this screen even if currentActivity
        // changes before it runs.
        final BaseActivity activity = app.currentActivity;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.onShoppingListsLoaded();
                }
            });
        }
    }
}
