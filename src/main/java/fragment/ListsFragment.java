/*
 * Shows the account's shopping lists as rows, each with its label and product count. It adds a
 * scan button and, when an account is set, a create button. bind copies the app's lists into a
 * field so onRow can map a row position to a list. Creating a list needs a network connection, and
 * closing the dialog hides the progress indicator and rebinds the page.
 */
package fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import d3.ShoppingList;
import fr.magasinsu.app.R;
import fr.tallano.systemeu.activity.ShoppingListDetailsActivity;
import r2.CreateShoppingListDialog;
import z2.AppUtils;

/**
 * Lists page: the account's shopping lists (a tap opens one), a product scan (its code returns
 * to the host under request 2001) and, with an account, the creation of a list.
 */
public class ListsFragment extends Page {

    /**
     * Same order as the rows from bind, and rebuilt on every bind.
     */
    private final ArrayList<ShoppingList> lists = new ArrayList<>();

    @Override
    protected int getLayout() {
        return R.layout.f_list;
    }

    @Override
    protected void bind(View view) {
        lists.clear();
        if (app().shoppingList != null) {
            lists.addAll(app().shoppingList);
        }
        ArrayList<CharSequence[]> rows = new ArrayList<>();
        for (ShoppingList list : lists) {
            // A list without list_products counts as 0 products.
            ArrayList<?> products = (ArrayList<?>) list.get("list_products");
            rows.add(new CharSequence[] {list.getLabel(), getString(R.string.pagesProductCount, products == null ? 0 : products.size())});
        }
        Button scan = view.findViewById(R.id.pageAction1);
        scan.setVisibility(View.VISIBLE);
        scan.setText(R.string.pagesScan);
        scan.setOnClickListener(v -> scan(2001));
        Button create = view.findViewById(R.id.pageAction2);
        create.setVisibility(app().account != null ? View.VISIBLE : View.GONE);
        create.setText(R.string.pagesCreateList);
        create.setOnClickListener(v -> createList());
        ((TextView) view.findViewById(R.id.pageEmpty)).setText(R.string.pagesNoList);
        showRows((ListView) view.findViewById(R.id.pageList), view.findViewById(R.id.pageEmpty), rows, null);
    }

    @Override
    protected void onRow(int position, boolean action) {
        open(ShoppingListDetailsActivity.class, "shoppingList", lists.get(position));
    }

    /** Lists live on the server: offline only a message shows; a created list joins the page. */
    private void createList() {
        if (!AppUtils.isNetworkAvailable(requireContext())) {
            host().showMessage("", getString(R.string.TextNoConnexionShoopingList));
            return;
        }
        CreateShoppingListDialog dialog = new CreateShoppingListDialog(host(), null);
        // This listener runs however the dialog closes, so the page rebinds from the application's
        // lists even when nothing was created.
        dialog.setOnDismissListener(d -> {
            host().hideProgress();
            refresh();
        });
        dialog.show();
    }
}
