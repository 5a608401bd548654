/*
 * Fills picker rows with each shopping list's label and lets ArrayAdapter inflate and recycle the
 * row.
 */
package p2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import d3.ShoppingList;
import d3.ShoppingLists;

/** Shopping-list picker rows: each list's label in the given one-TextView row layout. */
public class ShoppingListAdapter extends ArrayAdapter<ShoppingList> {

    public ShoppingListAdapter(Context context, int rowLayout, ShoppingLists lists) {
        super(context, rowLayout, lists);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast needs rowLayout's root to be a TextView; the text ArrayAdapter set from
        // toString is replaced by the label.
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getLabel());
        return row;
    }
}
