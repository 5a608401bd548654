/*
 * A message dialog with its title hidden, because the empty title makes MessageDialog hide it.
 */
package r2;

import base.BaseActivity;
import fr.magasinsu.app.R;

/** "Produit ajouté à votre liste", with OK. */
public class AddedToListDialog extends MessageDialog {

    public AddedToListDialog(BaseActivity activity) {
        super(activity, "", activity.getString(R.string.TextEanFound));
    }
}
