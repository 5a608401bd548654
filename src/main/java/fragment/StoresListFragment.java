/*
 * Lists stores found either by a typed search or from the device's last known position, and hands
 * the tapped store to the host screen. onViewCreated wires the search field and the nearby button,
 * and can start a position lookup; both paths show progress and send a request with this object as
 * the callback. onRequestResponse replaces the stored list, sets the answered flag and refreshes
 * the page, and bind rebuilds every row from that list. The six display flags live in the
 * arguments, so they are read back the same way whenever the view is rebuilt.
 */
package fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;

import b3.CallbackListener;
import base.BaseActivity;
import d3.Retail;
import fr.magasinsu.app.R;
import z2.AppUtils;

/**
 * Store list: stores found by text (the search field) or near the device's position, through the
 * app's store requests; a pick goes to the host screen's onRetailSelected. The six flags are, in
 * order: show the map, look for nearby stores on opening, show the "nearby" button, show the
 * current store, show the title, show the stores' addresses. Arguments: "noMarginTop" drops the
 * top margin, "retail" names the store shown as current when set.
 */
public class StoresListFragment extends Page implements CallbackListener {

    /** Search radius handed to the store requests, which scale it to km (x90 near, x100 nearby). */
    protected static final int DISTANCE = 1;

    /**
     * When set, receives picks in place of host().
     */
    private BaseActivity hostActivity;
    /**
     * Stores from the last answer; empty until a request answers, then replaced whole by each
     * answer, never merged.
     */
    private ArrayList<Retail> retails = new ArrayList<>();
    /**
     * Set once a position lookup has started, so a rebuilt view of the same fragment does not look
     * up again on opening.
     */
    private boolean located;
    /** A store request has answered: the count shows, "0" included. */
    private boolean answered;

    /**
     * Same as the full form, with no extra arguments.
     */
    public static StoresListFragment newInstance(boolean showMap, boolean locateOnOpen, boolean showNearby,
            boolean showCurrentRetail, boolean showTitle, boolean showAddress) {
        return newInstance(showMap, locateOnOpen, showNearby, showCurrentRetail, showTitle, showAddress, new Bundle());
    }

    /**
     * args may already carry "noMarginTop" or "retail"; the flags are added to it and the whole
     * bundle becomes the arguments.
     */
    public static StoresListFragment newInstance(boolean showMap, boolean locateOnOpen, boolean showNearby,
            boolean showCurrentRetail, boolean showTitle, boolean showAddress, Bundle args) {
        StoresListFragment fragment = new StoresListFragment();
        fragment.setArguments(flags(args, showMap, locateOnOpen, showNearby, showCurrentRetail, showTitle, showAddress));
        return fragment;
    }

    /**
     * Returns the same bundle it was given; flag(i) reads the values back by index, so the order
     * passed here is the order flag sees.
     */
    static Bundle flags(Bundle args, boolean... flags) {
        args.putBooleanArray("flags", flags);
        return args;
    }

    public void setHostActivity(BaseActivity hostActivity) {
        this.hostActivity = hostActivity;
    }

    /**
     * Throws when the arguments have no "flags" array or the index is past its end.
     */
    protected boolean flag(int index) {
        return requireArguments().getBooleanArray("flags")[index];
    }

    /** The store the user picked. */
    protected void onPick(Retail retail) {
        (hostActivity != null ? hostActivity : host()).onRetailSelected(retail);
    }

    @Override
    protected int getLayout() {
        return R.layout.f_stores;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // An absent "noMarginTop" reads as false, so the 16 dp top padding is the default.
        if (!requireArguments().getBoolean("noMarginTop")) {
            view.setPadding(0, AppUtils.dpToPx(requireContext(), 16), 0, 0);
        }
        view.findViewById(R.id.map_retail).setVisibility(flag(0) ? View.VISIBLE : View.GONE);
        // The lookup by container id keeps a second map from being added when one is already
        // attached there.
        if (flag(0) && getChildFragmentManager().findFragmentById(R.id.map_retail) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.map_retail, SupportMapFragment.newInstance()).commit();
        }
        final EditText search = view.findViewById(R.id.editStores);
        search.setOnEditorActionListener((field, actionId, event) -> {
            // Only the keyboard's search action with non-blank text starts a search; returning
            // false leaves other actions to their default handling.
            if (actionId != EditorInfo.IME_ACTION_SEARCH || search.getText().toString().trim().isEmpty()) {
                return false;
            }
            host().showProgress();
            // The trimmed text is sent, and the answer arrives in onRequestResponse or
            // onRequestFailed.
            app().requestSearchStores(search.getText().toString().trim(), this);
            return true;
        });
        view.findViewById(R.id.btnNearby).setOnClickListener(v -> locate());
        super.onViewCreated(view, savedInstanceState);
        // The on-opening lookup runs after the base set-up, and only while no lookup has been
        // started.
        if (flag(1) && !located) {
            locate();
        }
    }

    /**
     * The count stays hidden until a first answer, so "0 stores" shows only after a real empty
     * result, not on opening.
     */
    @Override
    protected void bind(View view) {
        view.findViewById(R.id.btnNearby).setVisibility(flag(2) ? View.VISIBLE : View.GONE);
        // The "retail" argument wins over the application's store; when both are null the
        // current-store line is hidden.
        Retail current = (Retail) requireArguments().getSerializable("retail");
        if (current == null) {
            current = app().retail;
        }
        TextView currentView = view.findViewById(R.id.storesCurrent);
        currentView.setVisibility(flag(3) && current != null ? View.VISIBLE : View.GONE);
        if (current != null) {
            currentView.setText(getString(R.string.pagesCurrentRetail, current.getName()));
        }
        view.findViewById(R.id.storesTitle).setVisibility(flag(4) ? View.VISIBLE : View.GONE);
        TextView count = view.findViewById(R.id.storesCount);
        count.setVisibility(answered ? View.VISIBLE : View.GONE);
        count.setText(getString(R.string.pagesStoreCount, retails.size()));
        ArrayList<CharSequence[]> rows = new ArrayList<>();
        for (Retail retail : retails) {
            // With flag 5 on, the second text is address, postal code and city joined by single
            // spaces; with it off, only the city.
            String address = retail.getAddress() + " " + retail.getPostalCode() + " " + retail.getCity();
            rows.add(new CharSequence[] {retail.getName(), flag(5) ? address : retail.getCity()});
        }
        showRows((ListView) view.findViewById(R.id.pageList), new View(requireContext()), rows, null);
    }

    /**
     * The position indexes retails directly, so rows must stay in the order bind built them.
     */
    @Override
    protected void onRow(int position, boolean action) {
        onPick(retails.get(position));
    }

    /** Asks for stores near the device's last known position (after the location permission). */
    private void locate() {
        // Set before any check, so a refused permission or a missing position still counts as the
        // lookup for this fragment.
        located = true;
        Context context = requireContext();
        // Either precise or approximate permission is enough; with neither, both are requested and
        // the lookup resumes in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location position = null;
        // Takes the first non-null cached position among enabled providers, in the order the
        // manager lists them; no fresh fix is requested.
        for (String provider : manager.getProviders(true)) {
            if (position == null) {
                position = manager.getLastKnownLocation(provider);
            }
        }
        // No cached position: a message is shown and no request is sent.
        if (position == null) {
            host().showMessage("", getString(R.string.pagesNoPosition));
            return;
        }
        // The position is saved on the application object before the request goes out.
        app().location = position;
        host().showProgress();
        requestNearby(position);
    }

    /** Asks the app for the stores around the position. */
    protected void requestNearby(Location position) {
        // Coordinates are narrowed to float for the request.
        app().requestStoresNearby((float) position.getLatitude(), (float) position.getLongitude(), DISTANCE, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // One granted permission is enough to retry; the request code is not checked, and when
        // every permission is denied nothing happens.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                locate();
                return;
            }
        }
    }

    @Override
    public boolean onRequestResponse(int requestCode, Object response, int extraCode) {
        // An answer arriving after the fragment is detached is dropped without touching the view.
        if (isAdded()) {
            host().hideProgress();
            ArrayList<Retail> found = app().parseRetails(response);
            // A null parse result shows as an empty list rather than keeping the previous stores.
            retails = found != null ? found : new ArrayList<Retail>();
            answered = true;
            refresh();
        }
        return false;
    }

    @Override
    public void onRequestFailed(int requestCode, int statusCode, String message, int extraCode, Object extra) {
        // The failure's message is shown and the previous list stays on screen.
        if (isAdded()) {
            host().hideProgress();
            host().showMessage("", message);
        }
    }
}
