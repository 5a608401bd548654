/*
 * Base of every tab page. onCreateView inflates getLayout, onViewCreated calls bind, and refresh
 * calls bind again only while a view exists, so bind must be safe to repeat. The class gives
 * subclasses the application and the host activity, which throw if the page is detached. It also
 * has helpers to start screens, launch the scanner, format a date range and fill a list of
 * two-line rows whose taps come back through onRow.
 */
package fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import base.BaseActivity;
import d3.ShoppingList;
import fr.magasinsu.app.R;
import fr.tallano.systemeu.SystemeUApplication;
import fr.tallano.systemeu.scan.ScanPortraitActivity;

/**
 * One page of a ContentFragment's stack (or the single fragment of a screen): it inflates its
 * layout and binds the app's data to it; refresh() binds it again.
 */
public abstract class Page extends Fragment {

    /** Name the stack knows the page by (its class name). */
    public String pageName = getClass().getSimpleName();

    /**
     * Layout resource that onCreateView inflates.
     */
    protected abstract int getLayout();

    /** Fills the page's views from the app's data. */
    protected abstract void bind(View view);

    /** The shopping list the page shows, or null. */
    public ShoppingList getOrigin() {
        return null;
    }

    public void refresh() {
        // Before onCreateView, or after the view is destroyed, this does nothing; the next
        // onViewCreated binds anyway.
        if (getView() != null) {
            bind(getView());
        }
    }

    /** A row's tap (action false) or its button's tap (action true), for pages using showRows. */
    protected void onRow(int position, boolean action) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayout(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        bind(view);
    }

    protected SystemeUApplication app() {
        // requireActivity throws when the page is not attached, so this and host may only be
        // called while it is.
        return (SystemeUApplication) requireActivity().getApplication();
    }

    protected BaseActivity host() {
        return (BaseActivity) requireActivity();
    }

    /** The tab stack holding this page, or null when a screen shows it alone. */
    protected ContentFragment stack() {
        // Pages added by ContentFragment.sync go through its child fragment manager, so their
        // parent fragment is the stack.
        return getParentFragment() instanceof ContentFragment ? (ContentFragment) getParentFragment() : null;
    }

    /** "du … au …", or "le …" when both dates fall on one day; "" without both. */
    protected String period(Date from, Date to) {
        if (from == null || to == null) {
            return "";
        }
        // Dates are compared by their formatted day, so two times on the same calendar day give
        // the single-day form.
        String start = DateFormat.format("dd/MM/yyyy", from).toString();
        String end = DateFormat.format("dd/MM/yyyy", to).toString();
        return start.equals(end) ? getString(R.string.datedule, start) : getString(R.string.dateduau, start, end);
    }

    /** Starts a screen, with one extra when key is set. */
    protected void open(Class<?> screen, String key, Serializable value) {
        Intent intent = new Intent(getActivity(), screen);
        if (key != null) {
            // Only one extra is ever put; value may be null.
            intent.putExtra(key, value);
        }
        startActivity(intent);
        host().applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
    }

    /** Opens the scanner; its code comes back to the host screen under requestCode. */
    protected void scan(int requestCode) {
        Intent intent = new Intent(getActivity(), ScanPortraitActivity.class);
        intent.setAction("com.google.zxing.client.android.SCAN");
        // Started from the activity rather than the fragment, so the result reaches the host's
        // onActivityResult with requestCode unchanged.
        requireActivity().startActivityForResult(intent, requestCode);
    }

    /**
     * Shows one c_row per {title, subtitle} in list, or the empty view when there is none. A row
     * tap calls onRow(position, false); with an action label, the row's button onRow(position, true).
     */
    protected void showRows(ListView list, View empty, final List<CharSequence[]> rows, final String actionLabel) {
        // Set on every call, so each rebind updates the empty view to match the new rows.
        empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return rows.size();
            }

            public Object getItem(int position) {
                return rows.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(final int position, View row, ViewGroup parent) {
                if (row == null) {
                    // Rows are recycled; the title, subtitle and button are all set below so
                    // nothing from an earlier row remains.
                    row = LayoutInflater.from(parent.getContext()).inflate(R.layout.c_row, parent, false);
                }
                ((TextView) row.findViewById(R.id.rowTitle)).setText(rows.get(position)[0]);
                ((TextView) row.findViewById(R.id.rowSubtitle)).setText(rows.get(position)[1]);
                Button action = row.findViewById(R.id.rowAction);
                action.setVisibility(actionLabel == null ? View.GONE : View.VISIBLE);
                action.setText(actionLabel);
                // position is captured for each getView call, so a recycled button always reports
                // the row it is showing now.
                action.setOnClickListener(v -> onRow(position, true));
                return row;
            }
        });
        // Taps on the row itself map to onRow with action false.
        list.setOnItemClickListener((parent, view, position, id) -> onRow(position, false));
    }
}
