/*
 * Shows one store, taken from the arguments or else the application's chosen store. Its elements
 * are switched on by a four-entry flags array in the arguments. The two newInstance methods differ
 * only in whether extra arguments such as retail, pick or noMarginTop travel with the flags. bind
 * works with no store at all: the name goes empty and every element that needs a store is hidden.
 * The buttons either hand the store to the host, open the services, or push a store list on the
 * same tab stack.
 */
package fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import d3.Retail;
import fr.magasinsu.app.R;
import fr.tallano.systemeu.activity.RetailDetailsActivity;
import fr.tallano.systemeu.activity.RetailDetailsServicesActivity;

/**
 * Store page: the store of the "retail" argument, else the chosen one. The four flags are, in
 * order: show the title, show the address, show the services button, show the "change store"
 * button (which opens the store list in the same stack). Argument "noMarginTop" drops the top
 * margin; "pick" adds a button handing the store to the host's onRetailSelected.
 */
public class RetailFragment extends Page {

    public static RetailFragment newInstance(boolean showTitle, boolean showAddress, boolean showServices, boolean showChange) {
        // A fresh Bundle means no retail, pick or noMarginTop argument.
        return newInstance(showTitle, showAddress, showServices, showChange, new Bundle());
    }

    public static RetailFragment newInstance(boolean showTitle, boolean showAddress, boolean showServices,
            boolean showChange, Bundle args) {
        RetailFragment fragment = new RetailFragment();
        fragment.setArguments(StoresListFragment.flags(args, showTitle, showAddress, showServices, showChange));
        return fragment;
    }

    @Override
    protected int getLayout() {
        return R.layout.f_retail;
    }

    @Override
    protected void bind(View view) {
        Bundle args = requireArguments();
        // Requires a flags array of at least four entries, as set through StoresListFragment.flags
        // by both newInstance methods and InfoFragment.
        boolean[] flags = args.getBooleanArray("flags");
        // The store in the arguments takes priority; otherwise the application's chosen store is
        // used, which may be null.
        final Retail retail = args.getSerializable("retail") != null ? (Retail) args.getSerializable("retail") : app().retail;
        if (args.getBoolean("noMarginTop")) {
            // Only the top padding is zeroed; left, right and bottom keep their values.
            view.setPadding(view.getPaddingLeft(), 0, view.getPaddingRight(), view.getPaddingBottom());
        }
        view.findViewById(R.id.retailTitle).setVisibility(flags[0] ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.retailName)).setText(retail == null ? "" : retail.getName());
        TextView address = view.findViewById(R.id.retailAddress);
        address.setVisibility(flags[1] && retail != null ? View.VISIBLE : View.GONE);
        if (retail != null) {
            // The street goes on the first line, and the postal code and city go on the second.
            address.setText(retail.getAddress() + "\n" + retail.getPostalCode() + " " + retail.getCity());
        }
        View choose = view.findViewById(R.id.btnChooseRetail);
        choose.setVisibility(args.getBoolean("pick") && retail != null ? View.VISIBLE : View.GONE);
        // retail is final, so every listener uses the store this bind resolved.
        choose.setOnClickListener(v -> host().onRetailSelected(retail));
        View services = view.findViewById(R.id.btnServices);
        services.setVisibility(flags[2] && retail != null ? View.VISIBLE : View.GONE);
        services.setOnClickListener(v -> openServices(retail));
        View change = view.findViewById(R.id.btnChangeRetail);
        // Besides its flag, the change button needs a tab stack, since its click pushes onto that
        // stack.
        change.setVisibility(flags[3] && stack() != null ? View.VISIBLE : View.GONE);
        change.setOnClickListener(v -> stack().push(StoresListFragment.newInstance(false, false, true, true, true, true)));
    }

    /** The store details screen opens the services itself; elsewhere they open from here. */
    private void openServices(Retail retail) {
        if (getActivity() instanceof RetailDetailsActivity) {
            ((RetailDetailsActivity) getActivity()).openServices();
        } else {
            // Outside the details screen, the services open as their own screen with the store as
            // an extra.
            open(RetailDetailsServicesActivity.class, "retail", retail);
        }
    }
}
