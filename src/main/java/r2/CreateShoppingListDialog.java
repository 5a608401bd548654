/*
 * An InputDialog whose OK button sends the trimmed name to the server through the application. On
 * success, the answer becomes a ShoppingList that joins app.shoppingList, the dialog records that
 * it was confirmed and closes. On failure, the progress overlay goes away, the server's message is
 * shown, and the dialog stays open so the user can try again.
 */
package r2;

import b3.CallbackListener;
import base.BaseActivity;
import d3.ShoppingList;
import d3.ShoppingLists;
import fr.magasinsu.app.R;
import fr.tallano.systemeu.SystemeUApplication;
import o4.ExtraMap;

/**
 * Creates a shopping list on the server from the name typed in. Once the server answers, the new
 * list (with its server id) is added to the app's lists and the dialog closes confirmed; the
 * caller then adds its product to getCreatedList(). The loading overlay stays up for the caller.
 */
public class CreateShoppingListDialog extends InputDialog {

    /**
     * Set only by a successful answer. Cancelling or a failed request leaves it false, and
     * createdList stays null.
     */
    private boolean confirmed;
    private ShoppingList createdList;

    public CreateShoppingListDialog(final BaseActivity activity, ExtraMap params) {
        // The input listener receives the dialog itself, which is cast back to reach create.
        // Trimming means " Courses " is sent as "Courses".
        super(activity, activity.getString(R.string.shell_new_list), activity.getString(R.string.shell_list_name),
                (dialog, value) -> ((CreateShoppingListDialog) dialog).create(activity, value.trim()));
    }

    private void create(final BaseActivity activity, final String name) {
        // A blank name sends nothing and leaves the dialog open.
        if (name.isEmpty()) {
            return;
        }
        final SystemeUApplication app = activity.app;
        activity.showProgress();
        app.requestShoppingListSync(app.account, name, new CallbackListener() {
            @Override
            public void onRequestFailed(int requestCode, int statusCode, String message, int extraCode, Object extra) {
                activity.hideProgress();
                activity.showMessage("", message);
            }

            @Override
            public boolean onRequestResponse(int requestCode, Object response, int extraCode) {
                ExtraMap answer = (ExtraMap) response;
                ExtraMap list = new ExtraMap();
                // The map is built in the shape ShoppingList reads, from the server's id and
                // label. If the label is absent, the typed name is used.
                list.put("id", answer.getString("list_id"));
                list.put("name", answer.getString("list_libelle", name));
                createdList = new ShoppingList(list);
                // The app may have no lists loaded yet, so the collection is created on first use.
                if (app.shoppingList == null) {
                    app.shoppingList = new ShoppingLists();
                }
                app.shoppingList.add(createdList);
                // Set before dismiss, so a dismiss listener that reads isConfirmed sees true.
                confirmed = true;
                dismiss();
                return false;
            }
        });
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public ShoppingList getCreatedList() {
        return createdList;
    }
}
