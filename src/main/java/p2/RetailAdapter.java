/*
 * Shows a flat list of store items in which items flagged "section" are department headers and the
 * others are store rows. Two view types make the list recycle headers only into headers and store
 * rows only into store rows, so the cast and field lookup in getView always match the inflated
 * layout.
 */
package p2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import fr.magasinsu.app.R;
import w2.RetailItem;

/** Participating stores: a header row per department ("section"), then one row per store. */
public class RetailAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<RetailItem> items;

    public RetailAdapter(Context context, ArrayList<RetailItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RetailItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the values getItemViewType returns, which are only 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // An absent or unreadable "section" counts as a store row.
        return getItem(position).getBoolean("section", false) ? 0 : 1;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        RetailItem item = getItem(position);
        boolean section = getItemViewType(position) == 0;
        if (row == null) {
            // A recycled row always has the same type as this item, so inflation happens only for
            // a new row.
            row = LayoutInflater.from(context).inflate(section ? R.layout.c_section : R.layout.c_row, parent, false);
        }
        if (section) {
            ((TextView) row).setText(item.getString("dpt_number", "") + " - " + item.getString("dpt_name", ""));
        } else {
            ((TextView) row.findViewById(R.id.rowTitle)).setText(item.getString("name", ""));
        }
        return row;
    }
}
