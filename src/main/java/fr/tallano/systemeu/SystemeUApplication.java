package fr.tallano.systemeu;

import a3.DataManager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import d1.TagTracker;
import d1.TrackingValues;

import d3.Account;
import d3.AlarmItem;
import d3.Banner;
import model.Catalogue;
import d3.Category;
import d3.CategoryResponse;
import d3.CommandList;
import d3.DataEntry;
import d3.NewsList;
import d3.PriceRange;
import d3.PriceRangeList;
import model.Product;
import d3.ProductResults;
import model.RemoteCard;
import d3.Retail;
import d3.RetailFilter;
import d3.SearchItem;
import d3.Session;
import d3.ShoppingList;
import d3.ShoppingListDetails;
import d3.ShoppingLists;
import d3.Store;

import e3.ApiClient;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.activity.MainActivity;
import fr.tallano.systemeu.activity.MaintenanceActivity;
import fr.tallano.systemeu.activity.ProductsExcluActivity;
import fr.tallano.systemeu.activity.ShoppingListDetailsActivity;
import fr.tallano.systemeu.activity.SplashActivity;
import fr.tallano.systemeu.component_custom.BottomSheetListView;
import fr.tallano.systemeu.receiver.AlarmReceiver;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import base.BaseActivity;

import o4.ExtraMap;

import p2.ShoppingListAdapter;

import b3.CallbackListener;
import b3.ClientInfo;

import n2.ApiConstants;
import n2.AppLogger;
import n2.SessionStore;

import r2.AddedToListDialog;
import r2.CreateShoppingListDialog;
import r2.LoginDialog;
import r2.MessageDialog;
import r2.RateMeDialog;

import t2.DeviceUtils;

import v2.ConnectivityListener;

import x2.ConnectivityReceiver;

import y0.BaseApplication;

import z2.AnalyticsTracker;
import z2.AppUtils;
import z2.ImageLoader;
import z2.NotificationUtils;
import z2.ShoppingListNotifier;
import z2.StorageUtils;

public class SystemeUApplication extends BaseApplication implements ConnectivityListener, CallbackListener {

    private static String atSubDomain;
    private static String atSubSite;
    private static SystemeUApplication instance;
    private static String atSiteId;
    String selectedShoppingListId;
    public ConnectivityReceiver connectivityReceiver;
    public DataManager dataManager;
    public ApiClient api;
    public RetailFilter catalogueTracts;
    public Catalogue catalogueBonus;
    public Catalogue catalogueGifts;
    public ShoppingLists shoppingList;
    public NewsList news;
    public CommandList commands;
    public BaseActivity currentActivity;
    public Retail retail;
    public long startTime = 0L;
    public Location location = null;
    public Session session = null;
    public Boolean sessionLoaded = false;
    public Account account = null;
    public Account pendingAccount = null;
    public String bonusError;
    public ExtraMap pendingParams;
    public Hashtable<String, ShoppingListDetails> shoppingListDetails;
    public ArrayList<String> shoppingListCheck;
    private boolean pinCodeActive = false;
    public int lastIndex = -1;
    public Banner homeLeftBanner = null;
    public Banner homeRightBanner = null;
    public Banner cardBanner = null;
    public byte[] card;
    public int splashTimeout;
    public boolean configDownloaded;
    public int pendingNotificationId = -1;
    public ImageLoader imageLoader = new ImageLoader();
    public ExtraMap config;
    public int configState;
    public CallbackListener cartListener, dataCallback;

    /**
     * Notifies the current activity about an update to the scan data.
     *
     */
    private void notifyScanUpdate() {
        // The progress indicator is hidden on the calling thread; only the activity callback is
        // posted to the UI thread. With no current activity the update is dropped and the data
        // stays only in the fields.
        if (currentActivity != null) {
            currentActivity.hideProgress();
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    currentActivity.onScanDataUpdated();
                }
            });
        }
    }

    /**
     * Notifies the current activity about an update to the list data.
     *
     */
    private void notifyListUpdate() {
        // Same pattern as notifyScanUpdate, calling onListDataUpdated.
        if (currentActivity != null) {
            currentActivity.hideProgress();
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    currentActivity.onListDataUpdated();
                }
            });
        }
    }

    /**
     * Notifies the current activity about an update to the news data.
     *
     */
    private void notifyNewsUpdate() {
        // Same pattern, calling onNewsUpdated.
        if (currentActivity != null) {
            currentActivity.hideProgress();
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    currentActivity.onNewsUpdated();
                }
            });
        }
    }

    /**
     * Notifies the current activity about an update to the catalogue data.
     */
    private void notifyCatalogueUpdate() {
        // Same pattern, calling onCatalogueUpdated.
        if (currentActivity != null) {
            currentActivity.hideProgress();
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    currentActivity.onCatalogueUpdated();
                }
            });
        }
    }

    /**
     * Returns the singleton instance of the SystemeU application.
     *
     * @return The SystemeUApplication instance.
     */
    public static SystemeUApplication getInstance() {
        // onCreate sets instance, so after startup this returns the running application. The lazy
        // branch only runs if called before that, and yields an object that did not go through
        // onCreate.
        if (instance == null) {
            instance = new SystemeUApplication();
        }
        return instance;
    }

    /**
     * Creates a default CallbackListener for handling session-related responses.
     * This listener logs request failures and updates the session upon successful response.
     *
     * @return A CallbackListener for session handling.
     */
    private CallbackListener createCallback() {
        // Used where only the session needs updating, by onNetworkAvailable and resetAndRefresh.
        // Successful responses are merged into the session; failures are only logged.
        return new CallbackListener() {

            @Override
            public void onRequestFailed(int requestCode, int statusCode, String errorMessage, int extraCode,
                                        Object extra) {
                AppLogger.log("t", errorMessage);
            }

            @Override
            public boolean onRequestResponse(int requestCode, Object response, int extraCode) {
                // updateSession needs a non-null session, which startSession sets before sending.
                updateSession(response);
                return false;
            }
        };
    }

    /**
     * Determines whether the app should show the "Rate Me" dialog.
     * Tracks the number of app launches and decides if the user should be prompted to rate the app.
     *
     * @param activity The current activity context.
     * @return true if the "Rate Me" dialog was shown, false otherwise.
     */
    public static boolean shouldShowRateMe(Activity activity) {
        // Launches are counted only while the network is available and the popup is still enabled.
        // An offline launch neither counts nor shows the dialog.
        boolean isNetworkAvailable = AppUtils.isNetworkAvailable(activity);

        if (isNetworkAvailable) {
            SharedPreferences appRateSettings = activity.getSharedPreferences("shared_preference_dialog_rate_me", Context.MODE_PRIVATE);

            int launchCount = appRateSettings.getInt("nb_launch_rate_me", 0);
            boolean shouldShowRateDialog = appRateSettings.getBoolean("show_popup_rate_me", true);
            boolean hasRateDialogBeenShown = appRateSettings.getBoolean("popup_rate_me_already_shown", false);

            // Example: over ten launches without a dialog the stored count runs 0 to 9; at 10 the
            // dialog shows, and this method does not advance the count. A count of exactly 5 also
            // shows it once "popup_rate_me_already_shown" is set. A count of 0 never triggers it.
            if (shouldShowRateDialog) {
                // Show the dialog if the launch count is a multiple of 10 or it's the 5th launch after a previous display
                if ((hasRateDialogBeenShown && launchCount == 5) || (launchCount % 10 == 0 && launchCount != 0)) {
                    RateMeDialog rateDialog = new RateMeDialog(activity, appRateSettings, true);
                    rateDialog.show();
                    return true; // The dialog was shown
                } else {
                    // Increment and save the launch count if the dialog isn't to be shown
                    launchCount++;
                    SharedPreferences.Editor editor = appRateSettings.edit();
                    editor.putInt("nb_launch_rate_me", launchCount);
                    // commit() writes synchronously, so the new count is on disk before this
                    // method returns.
                    editor.commit();
                }
            }
        }

        return false; // The dialog was not shown
    }

    private void checkMaintenance() {
        try {
            // The listener is bound to currentActivity, so it is removed when that activity stops
            // and a later result is not acted on. Failures while registering are only printed.
            DeviceUtils.getInstance().fetchConfig().addOnCompleteListener(currentActivity, new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    if (task.isSuccessful()) {
                        if (!DeviceUtils.isMaintenanceMode()) {
                            if (currentActivity instanceof MaintenanceActivity) {
                                // Leaving maintenance restarts from SplashActivity, and
                                // finishAffinity closes the maintenance screen and the rest of its
                                // task.
                                currentActivity.startActivity(new Intent(currentActivity, SplashActivity.class));
                                currentActivity.finishAffinity();
                            }
                        } else {
                            // The instanceof check keeps repeated foreground events from stacking
                            // maintenance screens.
                            if (!(currentActivity instanceof MaintenanceActivity)) {
                                MaintenanceActivity.start(currentActivity);
                            }
                        }
                    }
                }
            });
        } catch (IllegalStateException i) {
            i.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the retail data from the API response.
     * Converts the response into an ArrayList of Retail objects.
     *
     * @param response Response containing retail store data from the API.
     * @return ArrayList of Retail objects or null if there is an error during parsing.
     */
    public ArrayList<Retail> parseRetails(Object response) {
        // Any failure discards the partial list and returns null. That covers a response that is
        // not an ExtraMap, a missing or non-array "items", a non-map element, or an error in the
        // Retail constructor. Callers must check for null. An empty array gives an empty list.
        try {
            ArrayList<Retail> retailList = new ArrayList<Retail>();
            ExtraMap bodyMap = (ExtraMap) response;
            Object[] retailItems = (Object[]) bodyMap.get("items");

            // Iterate through each item in the response and convert it to a Retail object
            for (int i = 0; i < retailItems.length; i++) {
                ExtraMap retailMap = (ExtraMap) retailItems[i];
                Retail retail = new Retail(retailMap);
                retailList.add(retail);
            }

            return retailList;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Displays a picker dialog that allows the user to select a shopping list.
     *
     * @param activity The current activity (BaseActivity) from which the picker is shown.
     */
    public void showShoppingListPicker(final BaseActivity activity) {
        // Track the event of viewing the shopping list
        AnalyticsTracker.trackEvent("5", "liste::Voir-ma-liste", TrackingValues.NavigationSource.action);

        // shoppingList must be non-null. With more than one list a bottom sheet picker opens, with
        // exactly one its details open directly, and with none only the tracking event is sent.
        if (shoppingList.size() > 1) {
            View shoppingListView = activity.getLayoutInflater().inflate(R.layout.s_pickshoppinglist, null);
            ShoppingListAdapter listAdapter = new ShoppingListAdapter(activity.getApplicationContext(), R.layout.select_shopping_list_cell, shoppingList);
            final BottomSheetDialog addToCart = new BottomSheetDialog(activity);
            Button addShoppingList = (Button) shoppingListView.findViewById(R.id.btnAddList);
            ListView shoppingLists = (BottomSheetListView) shoppingListView.findViewById(R.id.listViewShoppingList);
            shoppingLists.setAdapter(listAdapter);
            shoppingLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    addToCart.dismiss();
                    ShoppingList selectedList = listAdapter.getItem(position);
                    Intent intent = new Intent(currentActivity, ShoppingListDetailsActivity.class);
                    intent.putExtra("shoppingList", selectedList);
                    // Started from the Application context, which requires FLAG_ACTIVITY_NEW_TASK.
                    // The transition is then applied to currentActivity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    currentActivity.applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                }
            });
            addShoppingList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Dialog alert;
                    addToCart.dismiss();
                    if (AppUtils.isNetworkAvailable(currentActivity)) {
                        final CreateShoppingListDialog dialog = new CreateShoppingListDialog(activity, null);
                        alert = dialog;
                        // The dialog window resizes above the keyboard.
                        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                if (dialog.isConfirmed()) {
                                    // The account refresh runs 300 ms after a confirmed dismissal.
                                    // The Timer fires on its own thread, so the work is posted to
                                    // the UI thread.
                                    new Timer().schedule(new TimerTask() {
                                        public void run() {
                                            activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    currentActivity.hideProgress();
                                                    refreshAccount();
                                                }
                                            });
                                        }
                                    }, 300L);
                                }
                            }
                        });
                    } else {
                        // Offline, no list can be created and only a message is shown.
                        alert = new MessageDialog(currentActivity, "", getString(R.string.TextNoConnexionShoopingList));
                    }
                    alert.show();
                }
            });
            addToCart.setContentView(shoppingListView);
            addToCart.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                }
            });
            addToCart.show();
        } else if (shoppingList.size() == 1) {
            // If there is only one shopping list, directly open the details page
            Intent intent = new Intent(currentActivity, ShoppingListDetailsActivity.class);
            intent.putExtra("shoppingList", shoppingList.get(0));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            currentActivity.applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
        }
    }

    /**
     * Sends a search request to the API with the given query.
     *
     * @param query The search keyword to query the API.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestSearch(String query, CallbackListener listener) {
        api.search(query, listener);
    }

    /**
     * Parses an array of price ranges from the API response.
     *
     * @param response The API response containing the price range data.
     * @return A PriceRangeList containing the parsed entries or null if there is an error during parsing.
     */
    public PriceRangeList parseOffers(Object response) {
        try {
            PriceRangeList offers = new PriceRangeList();
            // Here the response itself is the array, not a map wrapping it. Any failure returns
            // null, and an empty array gives an empty list.
            Object[] offersArray = (Object[]) response;

            // Iterate through the response and convert each item into a PriceRange object
            for (int i = 0; i < offersArray.length; i++) {
                ExtraMap offerMap = (ExtraMap) offersArray[i];
                PriceRange offer = new PriceRange(offerMap);
                offers.add(offer);
            }

            return offers;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Sends a request to the API to retrieve nearby stores based on the user's location and specified distance.
     *
     * @param lat The latitude of the user's current location.
     * @param lon The longitude of the user's current location.
     * @param distance The search radius for nearby stores.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestStoresNear(Float lat, Float lon, int distance, CallbackListener listener) {
        // The radius is multiplied by 90 before sending, so a distance of 5 becomes 450.
        // requestStoresNearby multiplies by 100 instead, turning the same 5 into 500. The 1 and
        // 200 are passed unchanged.
        api.getStoresNear(lat, lon, distance * 90, 1, 200, listener);
    }

    /**
     * Sends a search request for products based on various filters.
     *
     * @param query The search query text.
     * @param catalogue The catalogue filter (RetailFilter or Catalogue).
     * @param category The category filter (CategoryResponse or Category).
     * @param retail The retail whose id is added to the request.
     * @param priceRange The price range filter.
     * @param sortOrder The sort order (e.g., by name, price, etc.).
     * @param page The page number for paginated responses.
     * @param limit The number of results to return per page.
     * @param listener The callback listener to handle the response or error.
     */
    public void searchProductsFilter(String query, Object catalogue, Object category,
                                     Retail retail, PriceRange priceRange, String sortOrder,
                                     Integer page, Integer limit, CallbackListener listener) {
        // Hashtable rejects null keys and values, so an id that cannot be found is sent as an
        // empty string. A null filter argument leaves its key out of the table altogether.
        Hashtable category_ids = new Hashtable();

        // Handling category filters
        if (category != null) {
            // A non-empty CategoryResponse sends its ids as an array and a single Category sends
            // one Integer. Anything else, including an empty CategoryResponse, sends "".
            if ((category instanceof CategoryResponse) && (((CategoryResponse) category).size() > 0)) {
                ArrayList<Integer> catIds = ((CategoryResponse) category).getIds();
                if ((catIds != null) && (catIds.size() > 0)) {
                    category_ids.put("category_id", catIds.toArray());
                } else {
                    category_ids.put("category_id", "");
                }
            } else if (category instanceof Category) {
                if (((Category) category).get("id") != null) {
                    // The stored id must be an Integer, or the cast throws out of this method; the
                    // same applies to the Catalogue id below.
                    category_ids.put("category_id", (Integer) ((Category) category).get("id"));
                } else {
                    category_ids.put("category_id", "");
                }
            } else {
                category_ids.put("category_id", "");
            }
        }


        // Handling catalogue filters
        if (catalogue != null) {
            if ((catalogue instanceof RetailFilter) && (((RetailFilter) catalogue).size() > 0)) {
                ArrayList<Integer> catIds = ((RetailFilter) catalogue).getIds();
                if ((catIds != null) && (catIds.size() > 0)) {
                    category_ids.put("catalogue_id", catIds.toArray());
                } else {
                    category_ids.put("catalogue_id", "");
                }
            } else if (catalogue instanceof Catalogue) {
                if (((Catalogue) catalogue).get("id") != null) {
                    category_ids.put("catalogue_id", (Integer) ((Catalogue) catalogue).get("id"));
                } else {
                    category_ids.put("catalogue_id", "");
                }
            } else {
                category_ids.put("catalogue_id", "");
            }
        }

        // Adding the retail id if available
        ArrayList retailIds = new ArrayList();

        // The retail id, when present, is the only element of the second array passed to
        // searchProducts. With no retail, or no id, that array is empty.
        if (retail != null) {
            if (retail.getInteger("id") != null) {
                retailIds.add(retail.getInteger("id"));
            }
        }

        // Adding search filters
        ArrayList sfilters = new ArrayList();

        // Adding query-based name filter
        if ((query != null) && (!query.equals(""))) {
            // A null or empty query adds no name filter. The type numbers of both filters are
            // passed as they are.
            Hashtable filterValue = new Hashtable();
            filterValue.put("name", "name");
            filterValue.put("type", 1);
            filterValue.put("value", query);
            sfilters.add(filterValue);
        }

        // Adding price filter if available
        if (priceRange != null) {
            Hashtable filterValue = new Hashtable();
            filterValue.put("name", "price");
            filterValue.put("type", 5);
            // The price value is a two-element array ordered min, max.
            filterValue.put("value", new Object[]{priceRange.get("min"), priceRange.get("max")});
            sfilters.add(filterValue);
        }

        // No search options are ever sent.
        Hashtable[] soptions = new Hashtable[]{};

        // Sending the search request
        api.searchProducts(category_ids, retailIds.toArray(), sfilters.toArray(), soptions, ApiConstants.SEARCH_MODE, sortOrder, page, limit, listener);
    }

    /**
     * Parses the data items from a response object and adds them to a list.
     *
     * @param response The response object containing the data.
     * @return A list of `DataEntry` objects parsed from the response.
     */
    public ArrayList<DataEntry> parseDataItems(Object response) {
        try {
            ArrayList<DataEntry> dataList = new ArrayList<DataEntry>();
            ExtraMap bodyMap = (ExtraMap) response;
            // Same contract as parseRetails, reading the "data" key: null on any failure, an empty
            // list for an empty array.
            Object[] dataItems = (Object[]) bodyMap.get("data");

            for (int i = 0; i < dataItems.length; i++) {
                ExtraMap dataItem = (ExtraMap) dataItems[i];
                DataEntry data = new DataEntry(dataItem);
                dataList.add(data);
            }

            return dataList;
        } catch (Exception e) {
            e.printStackTrace();

        }

        return null;
    }

    /**
     * Parses the product list from a response object.
     *
     * @param response The response object containing the list of products.
     * @return A ProductResults object containing parsed products or null if parsing fails.
     */
    public ProductResults parseProductList(Object response) {
        try {
            ProductResults productList = new ProductResults();
            ExtraMap bodyMap = (ExtraMap) response;
            // Same contract, reading the "products" key.
            Object[] products = (Object[]) bodyMap.get("products");

            for (int i = 0; i < products.length; i++) {
                ExtraMap productMap = (ExtraMap) products[i];
                Product product = new Product(productMap);
                productList.add(product);
            }

            return productList;
        } catch (Exception e) {
            e.printStackTrace();

        }

        return null;
    }

    /**
     * Requests retail information for a given retail item.
     * Sends a request to the API using the provided retail object and listener.
     *
     * @param retail   The retail object containing details about the retail store.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestRetailInfo(Retail retail, CallbackListener listener) {
        api.getRetailInfo(retail, listener);
    }

    /**
     * Parses the catalogue data from a response object into a RetailFilter object.
     * The response is processed and added to the RetailFilter collection.
     *
     * @param response The response object containing catalogue data.
     * @return RetailFilter containing parsed catalogue data or null if parsing fails.
     */
    public RetailFilter parseCatalogues(Object response) {
        try {
            RetailFilter list = new RetailFilter();
            ExtraMap bodyMap = (ExtraMap) response;
            // Same contract, reading "catalogues_list" through getArray.
            Object[] cataloguesArr = bodyMap.getArray("catalogues_list");

            for (int i = 0; i < cataloguesArr.length; i++) {
                ExtraMap catalogueMap = (ExtraMap) cataloguesArr[i];
                Catalogue catalogue = new Catalogue(catalogueMap);
                list.add(catalogue);
            }

            return list;
        } catch (Exception e) {
            e.printStackTrace();

        }

        return null;
    }

    /**
     * Refreshes the retail details by making a request to the API.
     */
    public void refreshRetailDetails() {
        requestRetailDetails(this);
    }

    /**
     * Requests the details of the current account if it is active.
     *
     * @param listener The callback listener to handle the response or error.
     */
    public void requestAccountDetails(CallbackListener listener) {
        // With no account, or an inactive one, no request is sent and the listener is never
        // called.
        if ((account != null) && account.isActive()) {
            api.getAccountDetails(account.getIdentifier(), listener);
        }
    }

    /**
     * Handles the response after requesting account details.
     * Updates the account information with the new data from the response.
     *
     * @param response The response object containing the account details.
     */
    public void onAccountResponse(Object response) {
        ExtraMap map = (ExtraMap) response;

        Account newAccount = new Account(map);

        // If remote card data is available, update the account's card information
        if (newAccount.hasRemoteCard()) {
            RemoteCard remoteCard = new RemoteCard(map);
            newAccount.setRemoteCard(remoteCard);
        }

        // Set the newly created account as the primary account
        setAccount(newAccount);

    }

    /**
     * Requests a card lookup for the specified identifier.
     *
     * @param identifier The unique identifier for the card to be looked up.
     * @param listener   The callback listener to handle the response or error.
     */
    public void requestCardLookup(String identifier, CallbackListener listener) {
        api.lookupCard(identifier, listener);
    }

    /**
     * Requests a login with the specified username and password.
     *
     * @param username The username for login.
     * @param password The password for login.
     * @param captchaToken The captcha token sent with the login.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestLogin(String username, String password, String captchaToken, CallbackListener listener) {
        api.login(username, password, captchaToken, listener);
    }

    /**
     * Removes the shopping list details for a specific shopping list based on its ID.
     * This will delete the details of the shopping list from both memory and persistent storage.
     *
     * @param shoppingListId The unique identifier of the shopping list to be removed.
     */
    public void removeShoppingListDetails(String shoppingListId) {
        // Reloading first makes the stored table the base of this edit. The file is rewritten even
        // when the id was not present.
        loadShoppingListDetails();
        if (shoppingListDetails == null) {
            shoppingListDetails = new Hashtable<>();
        }

        if (shoppingListDetails.containsKey(shoppingListId)) {
            shoppingListDetails.remove(shoppingListId);
        }

        StorageUtils.save(this, shoppingListDetails, "my_shoppinglistdetails.ini");
    }

    /**
     * Requests the store information from the API.
     *
     * @param listener The callback listener to handle the response or error.
     */
    public void requestStoreInfo(CallbackListener listener) {
        api.getStoreInfo(listener);
    }

    /**
     * Cancels the alarm scheduled for the given alarm item.
     *
     * @param context The context in which the alarm is being canceled.
     * @param alarm   The alarm item whose corresponding alarm should be canceled.
     */
    public void cancelAlarm(Context context, AlarmItem alarm) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("id", alarm.getInteger("id"));
        // Uses the same item id as scheduleAlarm. The news list is saved afterwards without being
        // changed here.
        NotificationUtils.cancelAlarm(context, intent, alarm.getInteger("id"));
        saveNews();
    }

    /**
     * Requests data by its ID.
     *
     * @param id       The unique identifier.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestById(int id, CallbackListener listener) {
        api.getById(id, listener);
    }

    /**
     * Requests account verification with a captcha token.
     * Sends a request to the API for account verification using the current account identifier and captcha.
     *
     * @param captcha The captcha token for verification.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestAccountVerification(String captcha, CallbackListener listener) {
        ExtraMap map = new ExtraMap();
        // Requires an account; a null account throws before anything is sent.
        map.put("identifier", account.getIdentifier());
        map.put("captcha_token", captcha);
        api.verifyAccount(map, listener);
    }

    /**
     * Handles the response from a banner request.
     * Parses the response and updates the banners accordingly (home left, home right, card).
     *
     * @param response The response object containing the banner data.
     */
    public void handleBannersResponse(Object response) {
        try {
            ExtraMap map = (ExtraMap) response;

            AppLogger.log("debug", "get " + map);
            // A non-zero error leaves all three banners and their files untouched. A response
            // without "error" throws, and the catch restores the stored banners.
            if (map.getInteger("error") == 0) {
                // Parse and set the home left banner if it exists in the response
                if (map.containsKey("home_left")) {
                    // A key missing from a successful response clears that banner, and the null is
                    // saved below.
                    homeLeftBanner = new Banner((ExtraMap) map.get("home_left"));
                } else {
                    homeLeftBanner = null;
                }

                // Parse and set the home right banner if it exists in the response
                if (map.containsKey("home_right")) {
                    homeRightBanner = new Banner((ExtraMap) map.get("home_right"));
                } else {
                    homeRightBanner = null;
                }

                // Parse and set the card banner if it exists in the response
                if (map.containsKey("card")) {
                    cardBanner = new Banner((ExtraMap) map.get("card"));
                } else {
                    cardBanner = null;
                }

                // Save the banners to persistent storage
                saveBannerHomes();
                saveBannerCard();
            }
        } catch (Exception e) {
            e.printStackTrace();

            // If an error occurs, load the previous banners from storage as a fallback
            loadBannerHomes();
            // Restores whatever was last saved, discarding any banner assigned earlier in this
            // call before the failure.
            loadBannerCard();
        }
    }

    /**
     * Requests password reset for a given identifier with the new password.
     *
     * @param password The new password typed in the dialog.
     * @param identifier The identifier for the account.
     * @param captchaToken The captcha token sent with the reset.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestPasswordReset(String password, String identifier, String captchaToken, CallbackListener listener) {
        ExtraMap map = new ExtraMap();
        map.put("identifier", identifier);
        map.put("password", password);
        map.put("captcha_token", captchaToken);
        api.resetPassword(map, listener);
    }

    /**
     * Requests a list of stores from the API.
     *
     * @param listener The callback listener to handle the response or error.
     */
    public void requestStores(CallbackListener listener) {
        api.getStores(listener);
    }

    /**
     * Sends the current account identifier with the given captcha token.
     *
     * @param captcha The captcha token for verification.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestCaptchaCheck(String captcha, CallbackListener listener) {
        ExtraMap map = new ExtraMap();
        // Requires an account, as in requestAccountVerification.
        map.put("identifier", account.getIdentifier());
        map.put("captcha_token", captcha);

        api.checkCaptcha(map, listener);
    }

    /**
     * Requests user registration with the provided registration data.
     *
     * @param registration The registration data containing user information.
     * @param captchaToken The captcha token sent with the registration.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestRegistration(ExtraMap registration, String captchaToken, CallbackListener listener) {
        api.register(registration, captchaToken, listener);
    }

    /**
     * Requests details for the given ID.
     *
     * @param id The ID to retrieve.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestDetails(Integer id, CallbackListener listener) {
        api.getDetails(id, listener);
    }

    /**
     * Requests a lookup for a specific keyword.
     *
     * @param keywords The keyword to lookup.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestLookup(String keywords, CallbackListener listener) {
        api.lookup(keywords, listener);
    }

    /**
     * Requests stores matching the provided filter.
     *
     * @param filter The filter for searching stores.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestSearchStores(String filter, CallbackListener listener) {
        api.searchStores(filter, listener);
    }

    /**
     * Parses a list of items from a response and converts them into SearchItem objects.
     * This method expects the response to contain an array of items under the "items" key.
     *
     * @param response The response object containing the items to be parsed.
     * @return A list of SearchItem objects or null if parsing fails.
     */
    public ArrayList<SearchItem> parseItems(Object response) {
        try {
            ArrayList<SearchItem> itemList = new ArrayList<SearchItem>();
            ExtraMap bodyMap = (ExtraMap) response;
            Object[] listArr = (Object[]) bodyMap.get("items");

            // Loop through each item in the array and convert it to SearchItem
            for (int i = 0; i < listArr.length; i++) {
                ExtraMap map = (ExtraMap) listArr[i];
                SearchItem searchItem = new SearchItem(map);
                itemList.add(searchItem);
            }

            return itemList;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Requests products for a specific category based on a filter.
     *
     * @param filter The filter for which products should be retrieved.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestCategoryProducts(String filter, CallbackListener listener) {
        api.getCategoryProducts(filter, listener);
    }

    /**
     * Sets the flag on every entry with a matching id, not only the first, and then saves the
     * list. Requires news to be loaded (non-null).
     */
    public void setAlarmEnabled(int id, boolean status) {
        for (int i = 0; i < news.size(); i++) {
            if (news.get(i).getId() == id) {
                news.get(i).setAlarmEnabled(status);
            }
        }

        saveNews();
    }

    /**
     * Requests updates for catalogues.
     *
     * @param listener The callback listener to handle the response or error.
     */
    public void requestCatalogueUpdates(CallbackListener listener) {
        api.getCatalogueUpdates(listener);
    }

    public void setPinCodeActive(boolean pinCodeActive) {
        this.pinCodeActive = pinCodeActive;
    }

    /**
     * Requests a product by its code.
     *
     * @param ean The code of the product to retrieve.
     * @param type Additional type information.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestProductByCode(String ean, int type, CallbackListener listener) {
        api.getProductByCode(ean, type, listener);
    }

    /**
     * Sends a request to add an item to the shopping list.
     * Clears the pending parameters before sending.
     *
     * @param account The account making the request.
     * @param listId The ID of the shopping list to which the item will be added.
     * @param param The parameters related to the item being added.
     * @param listener The callback listener to handle the response or error.
     */
    public void sendAddToShoppingList(Account account, String listId, ExtraMap param, CallbackListener listener) {
        pendingParams = null;
        api.addToShoppingList(account, listId, param, listener);
    }

    /**
     * Requests products for a specific category.
     *
     * @param categoriesFilter The category filter for which products should be retrieved.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestProductsByCategory(String categoriesFilter, CallbackListener listener) {
        api.getProductsByCategory(categoriesFilter, listener);
    }

    /**
     * Requests synchronization of a shopping list with an account.
     *
     * @param account The account for which the shopping list should be synced.
     * @param name The name of the shopping list to be synchronized.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestShoppingListSync(Account account, String name, CallbackListener listener) {
        api.syncShoppingList(account, name, listener);
    }

    /**
     * Requests preferences related to the store.
     *
     * @param listener The callback listener to handle the response or error.
     */
    public void requestStorePreferences(CallbackListener listener) {
        api.getStorePreferences(listener);
    }

    /**
     * Requests the shopping list for a specific account.
     *
     * @param account The account whose shopping list should be retrieved.
     * @param listId The ID of the shopping list to be retrieved.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestAccountShoppingList(Account account, String listId, CallbackListener listener) {
        api.getAccountShoppingList(account, listId, listener);
    }

    /**
     * Requests data for retail fields.
     *
     * @param account The account associated with the retail data.
     * @param retailId The ID of the retail entity.
     * @param field The specific field to be retrieved.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestRetailField(Account account, String retailId, String field, CallbackListener listener) {
        api.getRetailField(account, retailId, field, listener);
    }

    /**
     * Requests a paginated list of products.
     *
     * @param id The ID of the category or product.
     * @param page The page number to retrieve.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestPagedProducts(Integer id, Integer page, CallbackListener listener) {
        api.getPagedProducts(id, page, listener);
    }

    /**
     * Requests preferences for a specific retail entity.
     *
     * @param account The account associated with the preferences.
     * @param id The retail entity ID.
     * @param key The preference key to be retrieved.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestRetailPreferences(Account account, String id, String key, CallbackListener listener) {
        api.getRetailPreferences(account, id, key, listener);
    }

    /**
     * Parses the response from the API and returns a Store object.
     *
     * @param response The response object to parse.
     * @return A Store object if the parsing is successful, or null if an error occurs.
     */
    public Store parseStore(Object response) {
        Store store = null;

        try {
            ExtraMap map = (ExtraMap) response;

            store = new Store(map);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return store;
    }

    /**
     * Requests account information for a specific account.
     *
     * @param account The account whose details are being requested.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestAccountInfo(Account account, CallbackListener listener) {
        api.getAccountInfo(account, listener);
    }

    /**
     * Sends a login request for the given account.
     *
     * @param idCard The ID card number or login identifier.
     * @param username The username of the user.
     * @param account The account used for the request.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestAccountLogin(String idCard, String username, Account account, CallbackListener listener) {
        api.accountLogin(idCard, username, account, listener);
    }

    /**
     * Requests a promotion for a specific account.
     *
     * @param account The account for which the promotion is being requested.
     * @param promo The promo code or promotion identifier.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestPromotion(Account account, String promo, CallbackListener listener) {
        api.getPromotion(account, promo, listener);
    }

    /**
     * Called by the connectivity receiver when the network is lost.
     */
    @Override
    public void onNetworkLost() {
    }

    /**
     * Checks if an account is currently set.
     *
     * @return true if an account exists, false otherwise.
     */
    public boolean hasAccount() {
        return (account != null);
    }

    /**
     * Called by the connectivity receiver when the network is available.
     * Starts the session and loads data depending on the current activity.
     */
    @Override
    public void onNetworkAvailable() {

        // Handle actions specific to the MainActivity if it is active
        if (currentActivity instanceof MainActivity) {
            // Start a new session if it hasn't been started yet
            if (!sessionLoaded) {
                // The flag is raised before the request goes out. Repeated connectivity broadcasts
                // therefore start at most one session per process, even if that request fails.
                // Nothing in this class sets it back to false, not even logout.
                sessionLoaded = true;
                startSession(createCallback());
            }

            // Load catalogue tracts if they are not loaded yet
            if ((catalogueTracts == null) || (catalogueTracts.size() == 0)) {
                // Retail info is requested only when no tracts are loaded and a store is set; its
                // response comes back to this object.
                if (retail != null) {
                    requestRetailInfo(retail, this);
                }
            }
        } else if (currentActivity instanceof ProductsExcluActivity) {
            ProductsExcluActivity excluActivity = (ProductsExcluActivity) currentActivity;
            // Page 1 with a limit of 100000, sorted by "name". The activity itself receives the
            // response.
            searchProductsFilter(null, excluActivity.shopContext, null, excluActivity.retail, null, "name", 1, 100000, excluActivity);
        }

    }

    /**
     * Sends a request to search using two values.
     *
     * @param value1 The first value.
     * @param value2 The second value.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestSearchByNames(String value1, String value2, CallbackListener listener) {
        api.searchByNames(value1, value2, listener);
    }

    /**
     * Updates the cart for a specific account.
     *
     * @param account The account whose cart will be updated.
     * @param id The ID of the cart to be updated.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestCartUpdate(Account account, String id, CallbackListener listener) {
        api.updateCart(account, id, listener);
    }

    /**
     * Sends the initialization request to the API.
     *
     * @param listener The callback listener to handle the response or error.
     */
    public void requestInit(CallbackListener listener) {
        api.init(listener);
    }

    /**
     * Checks if the alarm of a stored news item is enabled based on its ID.
     *
     * @param id The ID of the news item to check.
     * @return The status of the news item, false if it is not found.
     */
    public boolean isNewsEnabled(int id) {
        // Reads the stored news file, not the in-memory list, so a flag set with setAlarmEnabled
        // counts here only after saveNews. A missing file ends in the catch and yields false.
        NewsList newsItems = (NewsList) StorageUtils.load(this, "news.ini");

        try {
            for (int i = 0; i < newsItems.size(); i++) {
                if (newsItems.get(i).getId() == id) {
                    return newsItems.get(i).isAlarmEnabled();
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Starts a new session with the provided callback listener.
     * Initializes or loads session data and sends a session request to the API.
     *
     * @param listener The callback listener to handle the response or error.
     */
    public void startSession(CallbackListener listener) {
        // A stored session is reused as is; client id and version are written only into a newly
        // created one.
        session = loadSessionInfo();

        // If there is no session, create a new one and set default values.
        if (session == null) {
            session = new Session();
            session.setClientId(ClientInfo.CLIENT_ID);
            session.setClientVersion(ClientInfo.CLIENT_VERSION);
        }

        // If an account exists, set the account reference in the session.
        if (account != null) {
            // The account id is refreshed on every call and cleared when no one is logged in.
            session.setAccountId(account.getAccountId());
        } else {
            session.setAccountId(null);
        }

        api.startSession(session, listener);
    }

    /**
     * Requests the store's configuration from the API.
     *
     * @param listener The callback listener to handle the response or error.
     */
    public void requestStoreConfig(CallbackListener listener) {
        api.getStoreConfig(listener);
    }

    /**
     * Updates the session with the new data provided in the response.
     * Merges the new session data with the existing session and saves the updated session.
     *
     * @param response The response containing new session data.
     */
    public void updateSession(Object response) {
        ExtraMap map = (ExtraMap) response;

        // Requires session to be set, either by startSession or by a stored session loaded in
        // onCreate. The response is merged into the live session, so keys it lacks keep their old
        // values, and the API token is read from the merged result.
        session.putAll(map);

        // Pass the session token to the API client for subsequent requests.
        api.setSessionToken(session.getToken());

        // Save the updated session information excluding the "id" field.
        Session clean = new Session(map);
        // The session saved to disk is built from this response alone, with its "id" entry
        // removed. The file therefore holds only the fields of the latest response, not the merged
        // live session, and the next startSession resumes from that.
        clean.remove("id");
        saveSessionInfo(clean);
    }

    /**
     * Handles the failure of various requests based on the request code.
     * Falls back to the stored data and notifies the current activity.
     *
     * @param requestCode The request code identifying the request.
     * @param statusCode The status the server gave with the failure.
     * @param errorMessage The error message associated with the failure.
     * @param extraCode Additional request information.
     * @param extra Additional data related to the failure.
     */
    @Override
    public void onRequestFailed(int requestCode, int statusCode, String errorMessage, int extraCode, Object extra) {
        // Only codes 201 and 500 break out of the switch and reach notifyCatalogueUpdate. Every
        // other code returns early, and unknown codes are ignored.
        switch (requestCode) {
            case 10:
                loadNews();
                notifyNewsUpdate();
                return;

            case 201:
                loadCatalogueTracts();
                break;

            case 202:
                // A failed bonus request clears the bonus, saves that null and keeps the error
                // message in bonusError. The next bonus response resets bonusError before parsing.
                catalogueBonus = null;
                bonusError = errorMessage;
                saveCatalogueBonus();
                notifyScanUpdate();

                return;

            case 203:
                loadCatalogueGifts();
                notifyListUpdate();
                return;

            case 500:
                // Code 201 reloads the stored tracts, but a failure here overwrites the stored
                // tracts with an empty filter.
                catalogueTracts = new RetailFilter();
                saveCatalogueTracts();
                break;

            case 602:
                // Requires a current activity; a null one throws out of this handler.
                currentActivity.hideProgress();
                return;

            default:
                return;

        }

        notifyCatalogueUpdate();

    }

    /**
     * Returns whether the personal code of the account's card applies.
     *
     * @return The value last set with setPinCodeActive.
     */
    public boolean isPinCodeActive() {
        return pinCodeActive;
    }

    /**
     * Requests user profile information based on an identifier.
     *
     * @param identifier The ID of the profile to retrieve.
     * @param listener   The callback listener to handle the response or error.
     */
    public void requestProfile(String identifier, CallbackListener listener) {
        api.getProfile(identifier, listener);
    }

    /**
     * Opens a login dialog for the user.
     *
     * @param activity The current activity context from which the dialog is shown.
     * @return true once the dialog has been shown.
     */
    public boolean showLoginDialog(BaseActivity activity) {
        LoginDialog login = new LoginDialog(activity);
        login.show();
        return true;
    }

    /**
     * Parses the response and returns a list of DataEntry items.
     * The response can either be a single item or a list of items.
     *
     * @param response The response object containing the data to be parsed.
     * @return A list of DataEntry items.
     */
    public ArrayList<DataEntry> parseDataItemsOrSingle(Object response) {
        // Unlike parseDataItems, this never returns null. On failure it returns the entries parsed
        // so far, which may be none.
        ArrayList<DataEntry> dataList = new ArrayList<DataEntry>();

        try {
            // Cast the response to ExtraMap to access data
            ExtraMap bodyMap = (ExtraMap) response;
            // "data" may be a single object or an array; both forms produce a list.
            if (bodyMap.get("data") instanceof ExtraMap) {
                // If the response contains a single data item
                DataEntry data = new DataEntry(bodyMap.getMap("data"));
                dataList.add(data);
            } else {
                // If the response contains multiple data items
                Object[] dataItems = bodyMap.getArray("data");

                // Iterate through the data items and create DataEntry instances
                for (int i = 0; i < dataItems.length; i++) {
                    ExtraMap dataItem = (ExtraMap) dataItems[i];
                    DataEntry data = new DataEntry(dataItem);
                    dataList.add(data);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dataList;
    }

    /**
     * Schedules an alarm with the provided alarm item details.
     *
     * @param context The context in which the alarm will be set.
     * @param alarm   The alarm item containing the details for the alarm.
     */
    public void scheduleAlarm(Context context, AlarmItem alarm) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("MY_ALARM_NOTIFICATION");
        intent.putExtra("id", alarm.getInteger("id"));

        long alarmTime = alarm.getDate().getTime();
        // getDate() is converted to epoch milliseconds. The item id is passed in both
        // scheduleAlarm and cancelAlarm, and 10000000L is passed unchanged.
        NotificationUtils.scheduleAlarm(context, intent, alarm.getInteger("id"), alarmTime, 10000000L);
        saveNews();
    }

    /**
     * Animates the process of adding an item to the shopping list.
     * Animates a copy of the product view moving to the shopping list view and shows a confirmation.
     *
     * @param activity The current activity context.
     * @param productImage The product view that will animate.
     * @param listImage The target view the product will move to.
     * @param item The shopping list the item is added to.
     */
    public void animateAddToCart(final BaseActivity activity, View productImage, View listImage, final ShoppingList item) {
        // Ensure product and list images are valid and not null
        if ((productImage != null) && (listImage != null)) {
            // A bitmap copy of productImage flies across the window; the original views are not
            // moved.
            final ImageView flyingView = new ImageView(activity);

            // Get the coordinates of the product image and list image
            Point startLoc = NotificationUtils.getViewLocation(productImage);
            Point endLoc = NotificationUtils.getViewLocation(listImage);

            // Adjust end location based on the size of the list image and product image
            endLoc.x = endLoc.x + ((listImage.getWidth() / 2) - (productImage.getWidth() / 2));
            // These offsets centre the copy on listImage. With listImage 100 px wide and
            // productImage 40 px, x moves by 50 − 20 = 30 px. Integer division rounds each half
            // down.
            endLoc.y = endLoc.y + ((listImage.getHeight() / 2) - (productImage.getHeight() / 2));

            // Animation set: scale and translate the product image
            AnimationSet aSet = new AnimationSet(true);
            // fillAfter keeps the copy at scale 0 when the animation ends, instead of snapping
            // back to full size during the 100 ms before removal.
            aSet.setFillAfter(true);
            aSet.setDuration(500L);

            // Scale animation from full size to zero size
            ScaleAnimation scale = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            // The pivot is the view's centre (0.5, 0.5), so the copy shrinks toward its middle
            // while it moves.
            scale.setDuration(500L);
            aSet.addAnimation(scale);

            // Translate animation from start location to end location
            TranslateAnimation trans = new TranslateAnimation(Animation.ABSOLUTE, startLoc.x, Animation.ABSOLUTE, endLoc.x, Animation.ABSOLUTE, startLoc.y, Animation.ABSOLUTE, endLoc.y);
            // ABSOLUTE values are pixel offsets from where the copy is laid out. It is added with
            // no margins at the root's origin, so start and end act as positions in the root view.
            trans.setDuration(500L);

            aSet.addAnimation(trans);

            // Listener to execute actions when the animation ends
            aSet.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    // Schedule a task to remove the flying view from the activity's view hierarchy
                    new Timer().schedule(new TimerTask() {
                        // The Timer fires on a background thread, so the removal is posted to the
                        // UI thread.
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    ((ViewGroup) activity.getWindow().getDecorView()).removeView(flyingView);
                                }
                            });
                        }
                    }, 100L);

                    // If the item is not null, show a confirmation that it's added to the list
                    if (item != null) {
                        // The confirmation appears only for a known list; with a null item the
                        // animation plays without a dialog.
                        AddedToListDialog alert = new AddedToListDialog(activity);
                        alert.show();
                    }
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });

            // Add flying view to the root view group of the activity
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            flyingView.setLayoutParams(layoutParams);
            flyingView.setImageBitmap(NotificationUtils.getViewBitmap(productImage));

            // Add the flying view to the activity's root view
            ((ViewGroup) activity.getWindow().getDecorView().getRootView()).addView(flyingView, layoutParams);

            // Start the animation
            flyingView.startAnimation(aSet);
        } else {
            // Without views, show the scanner message when there is no item, then the confirmation
            if (item == null) {
                // Without both views there is no animation. The confirmation dialog is shown
                // whether or not item is null, preceded by the scanner message when it is null.
                activity.showMessage("Scanner", getResources().getString(R.string.TextEanFound));
            }
            AddedToListDialog alert = new AddedToListDialog(activity);
            alert.show();
        }
    }

    /**
     * Saves the card banner data to persistent storage.
     */
    public void saveBannerCard() {
        StorageUtils.save(this, cardBanner, "banner_card.ini");
    }

    /**
     * Adds a product to the shopping list. If a shopping list is provided, it adds to that list;
     * otherwise, it shows a picker to choose a shopping list to add the product.
     *
     * @param activity The current activity context.
     * @param params   The parameters required for adding the product to the list.
     * @param item     The shopping list to add the product to (optional).
     */
    public void addProductToList(final BaseActivity activity, final ExtraMap params, final ShoppingList item) {
        // Ensure the account is valid
        if (account != null) {
            // Offline, only a message is shown and nothing is sent.
            if (AppUtils.isNetworkAvailable(activity)) {

                if (item != null) {
                    // Add the item directly if provided
                    activity.showProgress();
                    item.getUid();
                    // The direct path leaves selectedShoppingListId unchanged; the picker paths
                    // set it before sending.
                    sendAddToShoppingList(account, item.getId(), params, this);
                } else {
                    final BottomSheetDialog addToCart;

                    // Show the picker to choose a shopping list
                    if ((shoppingList != null) && (shoppingList.size() > 0)) {
                        // The picker is shown even for a single list, whereas
                        // showShoppingListPicker opens a single list directly.
                        final ShoppingListAdapter adapter = new ShoppingListAdapter(activity.getApplicationContext(), R.layout.select_shopping_list_cell, shoppingList);
                        View shoppingListView = activity.getLayoutInflater().inflate(R.layout.s_pickshoppinglist, null);
                        addToCart = new BottomSheetDialog(activity);
                        Button addList = (Button) shoppingListView.findViewById(R.id.btnAddList);
                        ListView shoppingListPicker = (ListView) shoppingListView.findViewById(R.id.listViewShoppingList);
                        shoppingListPicker.setAdapter(adapter);
                        shoppingListPicker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                addToCart.dismiss();
                                ShoppingList selectedList = adapter.getItem(position);
                                activity.showProgress();
                                selectedShoppingListId = selectedList.getUid();
                                sendAddToShoppingList(account, selectedList.getId(), params, SystemeUApplication.this);
                            }
                        });
                        addList.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                addToCart.dismiss();
                                final CreateShoppingListDialog dialog = new CreateShoppingListDialog(activity, params);
                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        if (dialog.isConfirmed()) {
                                            // After a confirmed creation from the picker, the add
                                            // is sent 300 ms later on the UI thread.
                                            new Timer().schedule(new TimerTask() {
                                                public void run() {
                                                    activity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            ShoppingList item = dialog.getCreatedList();

                                                            activity.showProgress();
                                                            selectedShoppingListId = item.getUid();

                                                            sendAddToShoppingList(account, item.getId(), params, SystemeUApplication.this);
                                                        }
                                                    });
                                                }
                                            }, 300L);
                                        }
                                    }
                                });
                                dialog.show();
                            }
                        });
                        addToCart.setContentView(shoppingListView);
                        addToCart.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                            }
                        });
                    } else {
                        // With no lists the sheet offers only creation. Here the add is sent as
                        // soon as the dialog closes.
                        View shoppingListView = activity.getLayoutInflater().inflate(R.layout.s_noshoppinglist, null);
                        addToCart = new BottomSheetDialog(activity);

                        Button addList = (Button) shoppingListView.findViewById(R.id.btnAddList);
                        addList.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                addToCart.dismiss();

                                final CreateShoppingListDialog dialog = new CreateShoppingListDialog(activity, params);
                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        // Both conditions are needed; a confirmed dialog without a
                                        // created list sends nothing.
                                        if ((dialog.isConfirmed()) && (dialog.getCreatedList() != null)) {
                                            ShoppingList item = dialog.getCreatedList();
                                            activity.showProgress();
                                            selectedShoppingListId = item.getUid();
                                            sendAddToShoppingList(account, item.getId(), params, SystemeUApplication.this);
                                        }

                                    }
                                });
                                dialog.show();
                            }
                        });
                        addToCart.setContentView(shoppingListView);
                    }
                    // One show call serves both layouts.
                    addToCart.show();
                }
            } else {
                new MessageDialog(activity, "", getString(R.string.TextNoConnexionShoopingList)).show();
            }
        } else {
            // The login dialog opens on currentActivity, not on the activity passed in.
            showLoginDialog(this.currentActivity);
        }
    }

    /**
     * Loads the card banner data from persistent storage.
     */
    public void loadBannerCard() {
        cardBanner = (Banner) StorageUtils.load(this, "banner_card.ini");
    }

    /**
     * Saves the home banners (left and right) to persistent storage.
     */
    public void saveBannerHomes() {
        StorageUtils.save(this, homeLeftBanner, "banner_home_left.ini");
        StorageUtils.save(this, homeRightBanner, "banner_home_right.ini");
    }

    /**
     * Sends a request to update the remote card details for a specified account.
     *
     * @param account  The account for which the card is updated.
     * @param card     The remote card data to be updated.
     * @param listener A callback listener to handle the response of the update request.
     */
    public void requestRemoteCardUpdate(Account account, RemoteCard card, CallbackListener listener) {
        api.updateRemoteCard(account, card, listener);
    }

    /**
     * Loads the home banners (left and right) from persistent storage.
     */
    public void loadBannerHomes() {
        homeLeftBanner = (Banner) StorageUtils.load(this, "banner_home_left.ini");
        homeRightBanner = (Banner) StorageUtils.load(this, "banner_home_right.ini");
    }

    /**
     * Saves the catalogue bonus data to persistent storage.
     */
    public void saveCatalogueBonus() {
        // The file name is the only key to data already stored on devices. Keep its exact
        // spelling, and that of every other .ini name here, or previously saved data will no
        // longer load.
        StorageUtils.save(this, catalogueBonus, "catalogue_bouns.ini");
    }

    /**
     * Requests a catalogue page.
     *
     * @param pageId The ID of the page.
     * @param retail The retail information.
     * @param region Additional filter data.
     * @param offset The offset for pagination.
     * @param listener A callback listener to handle the response of the request.
     */
    public void requestCataloguePage(Integer pageId, Retail retail, Object region, int offset, CallbackListener listener) {
        api.getCataloguePage(pageId, retail, region, offset, listener);
    }

    /**
     * Loads the catalogue bonus data from persistent storage.
     */
    public void loadCatalogueBonus() {
        catalogueBonus = (Catalogue) StorageUtils.load(this, "catalogue_bouns.ini");
    }

    /**
     * Saves the catalogue gifts data to persistent storage.
     */
    public void saveCatalogueGifts() {
        StorageUtils.save(this, catalogueGifts, "catalogue_cadeaux.ini");
    }

    /**
     * Parses category data from a response and converts it into a CategoryResponse object.
     * The response is expected to contain a list of categories under the "categories" key.
     *
     * @param response The response object containing category data.
     * @return A CategoryResponse object if parsing is successful, null otherwise.
     */
    public CategoryResponse parseCategories(Object response) {
        try {
            CategoryResponse categories = new CategoryResponse();
            ExtraMap bodyMap = (ExtraMap) response;

            // Extract the categories array from the response
            Object[] categoriesArr = (Object[]) bodyMap.get("categories");

            // Loop through the categories array and add them to the category response
            for (int i = 0; i < categoriesArr.length; i++) {
                ExtraMap categoryMap = (ExtraMap) categoriesArr[i];
                Category category = new Category(categoryMap);
                category.buildLabel();
                categories.add(category);
            }

            return categories;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Loads the catalogue gifts data from persistent storage.
     */
    public void loadCatalogueGifts() {
        catalogueGifts = (Catalogue) StorageUtils.load(this, "catalogue_cadeaux.ini");
    }

    /**
     * Saves the catalogue tract data to persistent storage.
     */
    public void saveCatalogueTracts() {
        StorageUtils.save(this, catalogueTracts, "catalogue_Tracts.ini");
    }

    /**
     * Sends a registration request with three values.
     *
     * @param id The first value.
     * @param field The second value.
     * @param identifier The third value.
     * @param listener A callback listener to handle the response of the request.
     */
    public void requestRegister(String id, String field, String identifier, CallbackListener listener) {
        api.registerUser(id, field, identifier, listener);
    }

    /**
     * Loads the catalogue tract data from persistent storage.
     */
    public void loadCatalogueTracts() {
        catalogueTracts = (RetailFilter) StorageUtils.load(this, "catalogue_Tracts.ini");
    }

    /**
     * Saves the commands data to persistent storage.
     */
    public void saveCommands() {
        StorageUtils.save(this, commands, "commands.ini");
    }

    /**
     * Handles the response received from requests based on the request code.
     * Depending on the response, different actions are taken, such as parsing data and notifying updates.
     * Exceptions are printed and end the handling.
     *
     * @param requestCode The request code that identifies the type of request.
     * @param response The response object returned by the server.
     * @param extraCode Additional request information.
     * @return always false.
     */
    @Override
    public boolean onRequestResponse(int requestCode, Object response, int extraCode) {
        try {
            switch (requestCode) {

                case 10:
                    news = parseNewsList(response);
                    saveNews();
                    notifyNewsUpdate();
                    return false;

                case 500:
                    // A parse failure stores and persists null as the tracts, and catalogue
                    // listeners are still notified.
                    catalogueTracts = parseCatalogues(response);
                    saveCatalogueTracts();
                    notifyCatalogueUpdate();
                    return false;

                case 202:
                    onCatalogueBonusResponse(response);
                    notifyScanUpdate();
                    return false;

                case 203:
                    onCatalogueGiftsResponse(response);
                    notifyListUpdate();
                    return false;

                case 603:
                    // A new list object replaces the old one before parsing. A response that fails
                    // partway leaves a partly filled list in place, and onShoppingListsLoaded is
                    // then not called. This list is not written to disk here.
                    shoppingList = new ShoppingLists();
                    ExtraMap map = (ExtraMap) response;
                    Object[] array = map.getArray("lists");
                    for (int i = 0; i < array.length; i++) {
                        ExtraMap extraMap = (ExtraMap) array[i];
                        ShoppingList shoppingListEntity = new ShoppingList(extraMap);
                        shoppingList.add(shoppingListEntity);
                    }
                    try {
                        // A failure inside the activity's handler is caught here, so it does not
                        // reach the outer catch.
                        currentActivity.onShoppingListsLoaded();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The same answer carries the account, which the cart listener applies.
                    if (cartListener != null) {
                        cartListener.onRequestResponse(requestCode, response, extraCode);
                    }

                    return false;

                case 602:

                    // Requires a current activity. A null one ends in the catch below, with no
                    // dialog and no account refresh.
                    currentActivity.hideProgress();
                    AddedToListDialog alert = new AddedToListDialog(currentActivity);
                    alert.show();
                    ShoppingListNotifier processor = new ShoppingListNotifier(this);
                    processor.notifyListChanged();

                    // The account request uses this object as listener, so its response also comes
                    // back through this method.
                    refreshAccount();
                    return false;

                case 113:
                    handleBannersResponse(response);
                    return false;

                default:
                    return false;
            }
        } catch (NullPointerException np) {
            np.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Loads the commands data from persistent storage.
     * If no commands exist, initializes a new empty list of commands.
     */
    public void loadCommands() {
        // commands is never left null, so callers need no check.
        commands = (CommandList) StorageUtils.load(this, "commands.ini");

        if (commands == null) {
            commands = new CommandList();
        }

    }

    /**
     * Saves the shopping list details for a specific list ID and stores it in persistent storage.
     *
     * @param shoppingListsDetails The shopping list details to save.
     * @param listId The ID of the shopping list.
     */
    public void setShoppingListDetails(ShoppingListDetails shoppingListsDetails, String listId) {
        // The whole table is rewritten on every put.
        if (shoppingListDetails == null) {
            shoppingListDetails = new Hashtable<>();
        }
        shoppingListDetails.put(listId, shoppingListsDetails);
        StorageUtils.save(this, shoppingListDetails, "my_shoppinglistdetails.ini");
    }

    /**
     * Logs the user out by clearing all session-related data and account information.
     * Resets the application state and clears the current session and shopping list.
     */
    public void logout() {
        // Clears login state in memory and on disk. sessionLoaded and the loaded news, banners and
        // catalogues are left as they are.
        account = null;
        setAccount(null);
        api.setSessionToken("");
        session = null;
        saveSessionInfo(null);
        SessionStore.clear(this);
        pendingAccount = null;
        shoppingList = null;
        // setRetail(null) also sends a retail-info request with a null retail, then saves the null
        // retail.
        setRetail(null);
        shoppingListCheck = new ArrayList<>();
        saveShoppingListCheck();
        // dataManager is only created at the end of onCreate, so logout must not run before that.
        dataManager.reset();

    }

    /**
     * Retrieves the shopping list details for a specific shopping list ID.
     * Loads the shopping list details from persistent storage and checks if the requested list exists.
     *
     * @param selectedListId The ID of the shopping list whose details need to be retrieved.
     * @return The details of the shopping list, or null if not found.
     */
    public ShoppingListDetails getShoppingListDetails(String selectedListId) {
        // Each call replaces the in-memory table with the stored one, so entries put into
        // shoppingListDetails without a save are dropped. setShoppingListDetails saves
        // immediately, which keeps memory and file in step.
        shoppingListDetails = (Hashtable) StorageUtils.load(this, "my_shoppinglistdetails.ini");

        if (shoppingListDetails == null) {
            return null;
        }

        if (shoppingListDetails.containsKey(selectedListId)) {
            return shoppingListDetails.get(selectedListId);
        }

        return null;
    }

    /**
     * Saves the current account details to persistent storage, ensuring sensitive data like the password is cleared.
     */
    public void saveAccount() {
        if (account != null) {
            // The password is blanked on the live account object, not only on the stored copy.
            // After any save, the in-memory account also has an empty password.
            account.setPassword("");
        }
        StorageUtils.save(this, account, "my_account.ini");
    }

    /**
     * Sends a request to update the user's profile with the provided values.
     *
     * @param id        The user ID to update.
     * @param field1    The first value.
     * @param value1    The second value.
     * @param field2    The third value.
     * @param listener  The callback listener to handle the response of the request.
     */
    public void requestProfileUpdate(String id, String field1, String value1, String field2, CallbackListener listener) {
        api.updateProfile(id, field1, value1, field2, listener);
    }

    /**
     * Loads the shopping list details from persistent storage.
     */
    public void loadShoppingListDetails() {
        shoppingListDetails = (Hashtable) StorageUtils.load(this, "my_shoppinglistdetails.ini");
    }

    /**
     * Sets the account and saves the updated account details to persistent storage.
     *
     * @param account The new account to set.
     */
    public void setAccount(Account account) {
        // Every account change is persisted at once, and passing null writes a null account.
        this.account = account;
        saveAccount();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseAnalytics.getInstance(this);
        // instance is set before any code below that might call getInstance.
        instance = this;
        atSubDomain = getResources().getString(R.string.AT_SUB_DOMAIN);
        atSubSite = getResources().getString(R.string.AT_SUB_SITE);
        atSiteId = getResources().getString(R.string.AT_SITE_ID);
        // TagTracker needs the three resource strings read just above.
        TagTracker.init(getApplicationContext(), atSubDomain, atSiteId, atSubSite);
        api = new ApiClient(this);
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityReceiver, filter);
        // Broadcasts to a receiver registered without a handler arrive on the main thread, which
        // is busy in onCreate. None can therefore arrive before setListener runs.
        connectivityReceiver.setListener(this);
        // Stored state is loaded before first use: session, account, retail, news, list checks,
        // commands and banners. The card and the shopping lists are not loaded here.
        session = loadSessionInfo();
        loadAccount();
        loadRetail();
        loadNews();
        loadShoppingListCheck();
        loadCommands();
        loadBannerCard();
        loadBannerHomes();
        // Created last; logout depends on it.
        dataManager = new DataManager(this);
        NotificationUtils.initialize();
        // Process-wide foreground events drive the maintenance check.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener());
    }

    /**
     * Requests data for a numeric code, otherwise lets the current activity open the value.
     *
     * @param code     The scanned or entered value.
     * @param listener The callback listener to handle the response or error.
     */
    public void handleCode(String code, CallbackListener listener) {
        // Only a non-empty run of ASCII digits goes to the API. Anything else, including an empty
        // string, is passed to openLink with the current activity. A null code throws.
        if (code.matches("[0-9]+")) {
            api.getByCode(code, listener);
        } else {
            NotificationUtils.openLink(currentActivity, code);
        }
    }

    /**
     * Loads the account details from persistent storage.
     */
    public void loadAccount() {
        account = (Account) StorageUtils.load(this, "my_account.ini");
    }

    /**
     * Saves the card details to persistent storage.
     * Stores the card data under the "my_card.ini" file.
     */
    public void saveCard() {
        StorageUtils.save(this, card, "my_card.ini");
    }

    /**
     * Parses the response data into a Product object.
     *
     * @param response The response object to be parsed.
     * @return A Product object, or null if parsing fails.
     */
    public Product parseProduct(Object response) {
        try {
            // Returns null on any failure, including a response that is not an ExtraMap; the
            // message is also logged.
            return new Product((ExtraMap) response);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.log("TAG", e.getMessage());
        }

        return null;
    }

    /**
     * Loads the card details from persistent storage.
     * Retrieves the card data saved in the "my_card.ini" file.
     */
    public void loadCard() {
        card = (byte[]) StorageUtils.load(this, "my_card.ini");
    }

    /**
     * Saves the retail details to persistent storage.
     * Stores the retail data under the "my_retail.ini" file.
     */
    public void saveRetail() {
        StorageUtils.save(this, retail, "my_retail.ini");
    }

    /**
     * Loads the retail details from persistent storage.
     * Retrieves the retail data saved in the "my_retail.ini" file.
     */
    public void loadRetail() {
        retail = (Retail) StorageUtils.load(this, "my_retail.ini");
    }

    /**
     * Sets the retail for the current shop and starts retrieving the retail information.
     * Also saves the retail details to persistent storage.
     *
     * @param retail The retail to set for the shop.
     */
    public void setRetail(Retail retail) {
        this.retail = retail;
        // Every call sends a retail-info request with this object as listener, even for null, and
        // only then saves the retail.
        requestRetailInfo(retail, this);
        saveRetail();
    }

    /**
     * Sends a request to get the retail brochure for the current retail store.
     * If a retail store is set, a request is made to fetch the brochure.
     *
     * @param listener The callback listener to handle the response or failure.
     */
    public void requestRetailBrochure(CallbackListener listener) {
        // Uses getInstance rather than this; after onCreate both are the same object. No request
        // is sent without a retail, and 1 and 999 are passed unchanged.
        SystemeUApplication app = SystemeUApplication.getInstance();

        if (app.retail != null) {
            api.getBrochure(app.retail.getCode(), 1, 999, listener);
        }
    }

    /**
     * Loads the shopping list from persistent storage.
     * Retrieves the shopping list saved in the "my_shoppinglist.ini" file.
     *
     * @return The loaded shopping list.
     */
    public ShoppingLists loadShoppingList() {
        shoppingList = (ShoppingLists) StorageUtils.load(this, "my_shoppinglist.ini");
        return shoppingList;
    }

    /**
     * Saves the current shopping list to persistent storage.
     * Stores the shopping list under the "my_shoppinglist.ini" file.
     */
    public void saveShoppingList() {
        StorageUtils.save(this, shoppingList, "my_shoppinglist.ini");
    }

    /**
     * Parses the response data to create a list of AlarmItem objects.
     * The data is expected to contain a list of alarm items.
     * Each keeps the reminder flag stored for its id (isNewsEnabled); the server does not know it.
     *
     * @param response The response object to be parsed.
     * @return A NewsList containing the parsed AlarmItems, or null if an error occurs.
     */
    public NewsList parseNewsList(Object response) {
        try {
            NewsList alerts = new NewsList();
            ExtraMap bodyMap = (ExtraMap) response;

            Object[] alertArr = bodyMap.getArray("items");

            for (int i = 0; i < alertArr.length; i++) {
                ExtraMap alertMap = (ExtraMap) alertArr[i];
                alerts.add(new AlarmItem(alertMap));
                alerts.get(i).setAlarmEnabled(isNewsEnabled(alerts.get(i).getId()));
            }

            return alerts;
        } catch (Exception e) {
            e.printStackTrace();

        }

        return null;
    }

    /**
     * Loads the news (alarm items) from persistent storage.
     * Retrieves the news saved in the "news.ini" file.
     */
    public void loadNews() {
        news = (NewsList) StorageUtils.load(this, "news.ini");
    }

    /**
     * Saves the current news (alarm items) to persistent storage.
     * Stores the news under the "news.ini" file.
     */
    public void saveNews() {
        StorageUtils.save(this, news, "news.ini");
    }

    /**
     * Sends a request to get the items of a shopping list based on the given list ID.
     *
     * @param listId The ID of the shopping list to fetch items from.
     * @param listener The callback listener to handle the response or failure.
     */
    public void requestShoppingListItems(String listId, CallbackListener listener) {
        api.getShoppingListItems(listId, listener);
    }

    /**
     * Loads the session information from persistent storage.
     * Retrieves the session data saved in the "session_info.ini" file.
     *
     * @return The loaded session information as a Session object.
     */
    public Session loadSessionInfo() {
        return ((Session) StorageUtils.load(this, "session_info.ini"));
    }

    /**
     * Saves the current session information to persistent storage.
     * Stores the session data under the "session_info.ini" file.
     *
     * @param session The session to save.
     */
    public void saveSessionInfo(Session session) {
        StorageUtils.save(this, session, "session_info.ini");
    }

    /**
     * Sends a request to fetch the store details for the current retail store.
     *
     * @param listener The callback listener to handle the response or failure.
     */
    public void requestRetailDetails(CallbackListener listener) {
        api.getRetailDetails(retail, listener);
    }

    /**
     * Refreshes the account information if an account is available.
     * Sends a request to fetch account details.
     */
    public void refreshAccount() {
        if (account != null) {
            requestAccountInfo(account, this);
        }
    }

    /**
     * Saves the shopping list cache to persistent storage.
     * Stores the shopping list under the "shopping_list.ini" file.
     */
    public void saveShoppingListCache() {
        // Writes to a different file from saveShoppingList. loadShoppingList reads only
        // "my_shoppinglist.ini", so no method in this class reads this copy back.
        StorageUtils.save(this, shoppingList, "shopping_list.ini");
    }

    /**
     * Handles the response for a catalogue bonus request.
     * Updates the catalogue bonus and persists it, or loads the stored one if an error occurs.
     *
     * @param response The response object containing the catalogue bonus data.
     */
    public void onCatalogueBonusResponse(Object response) {
        // bonusError is cleared before parsing, so even a malformed response drops the message kept
        // by onRequestFailed.
        bonusError = null;

        try {
            Object[] cArr = (Object[]) response;
            if (cArr.length == 0) {
                // An empty array clears the bonus in memory only. The file keeps the previous
                // bonus, and loadCatalogueBonus would bring it back.
                catalogueBonus = null;
            } else {
                ExtraMap map = (ExtraMap) cArr[0];
                if (catalogueBonus == null) {
                    catalogueBonus = new Catalogue(map);
                } else {
                    // An existing Catalogue is refilled in place rather than replaced, so every
                    // holder of this reference sees the new contents.
                    catalogueBonus.clear();
                    catalogueBonus.putAll(map);
                }
                saveCatalogueBonus();
            }
        } catch (Exception e) {
            e.printStackTrace();
            loadCatalogueBonus();
        }
    }

    /**
     * Loads the shopping list check data from persistent storage.
     * If no data is found, initializes an empty list.
     */
    public void loadShoppingListCheck() {
        // A missing file gives an empty list, so shoppingListCheck is never null after this.
        shoppingListCheck = (ArrayList<String>) StorageUtils.load(this, "shopping_list_check.ini");

        if (shoppingListCheck == null) {
            shoppingListCheck = new ArrayList<String>();
        }
    }

    /**
     * Saves the current shopping list check data to persistent storage.
     * Stores the data under the "shopping_list_check.ini" file.
     */
    public void saveShoppingListCheck() {
        StorageUtils.save(this, shoppingListCheck, "shopping_list_check.ini");
    }

    /**
     * Requests the retail settings for the current retail store.
     *
     * @param listener The callback listener to handle the response or failure.
     */
    public void requestRetailSettings(CallbackListener listener) {
        api.getRetailSettings(retail, listener);
    }

    /**
     * Sends a store request with the provided values.
     *
     * @param data1 The first value.
     * @param data2 The second value.
     * @param data3 The third value.
     * @param listener The callback listener to handle the response or failure.
     */
    public void requestStorePost(String data1, String data2, String data3, CallbackListener listener) {
        api.postStore(data1, data2, data3, listener);
    }

    /**
     * Sends a request to synchronize account information.
     *
     * @param account The account to synchronize.
     * @param listener The callback listener to handle the response or failure.
     */
    public void requestAccountSync(Account account, CallbackListener listener) {
        api.syncAccount(account, listener);
    }

    /**
     * Handles the response from the catalogue gifts request and processes the data.
     * Updates the catalogue gifts information and saves it locally, or loads the stored one on error.
     */
    public void onCatalogueGiftsResponse(Object response) {
        try {
            Object[] cArr = (Object[]) response;
            // An empty array throws here and falls back to the stored gifts. The bonus handler
            // instead treats an empty array as no bonus.
            ExtraMap map = (ExtraMap) cArr[0];
            if (catalogueGifts == null) {
                catalogueGifts = new Catalogue(map);
            } else {
                catalogueGifts.clear();
                catalogueGifts.putAll(map);
            }

            saveCatalogueGifts();
        } catch (Exception e) {
            e.printStackTrace();
            loadCatalogueGifts();
        }
    }

    /**
     * Resets the application state and refreshes the session.
     * Logs out the user and starts a new session.
     */
    public void resetAndRefresh() {
        // logout saves a null session first, so startSession builds a fresh one whenever the
        // stored session loads as null.
        logout();
        startSession(createCallback());
    }

    /**
     * Sets the account from the given response.
     * Parses the account data from the response and stores it.
     */
    public void setAccountFromResponse(Object response) {
        ExtraMap map = (ExtraMap) response;

        Account account = new Account(map);

        if (account.hasRemoteCard()) {
            RemoteCard card = new RemoteCard(map);
            account.setRemoteCard(card);
        }

        setAccount(account);
    }

    /**
     * Requests a list of nearby stores based on latitude, longitude, and distance.
     *
     * @param lat      The latitude of the user's location.
     * @param lon      The longitude of the user's location.
     * @param distance The search radius.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestStoresNearby(Float lat, Float lon, int distance, CallbackListener listener) {
        // Multiplied by 100: a distance of 5 becomes 500, against 450 in requestStoresNear.
        api.getStoresNearby(lat, lon, distance * 100, 1, 200, listener);
    }

    /**
     * Requests the account card information for the logged-in account.
     * The request includes the store and card details.
     *
     * @param listener The callback listener to handle the response or error.
     */
    public void requestAccountCardInfo(CallbackListener listener) {
        // Does nothing without an account or a card uid; the listener is then never called.
        if ((account == null) || (account.getCardUid() == null)) {
            return;
        }

        ExtraMap data = new ExtraMap();

        // Both values are sent as strings built by concatenation.
        data.put("store_id", "" + account.getRetailId());
        data.put("card_u_id", "" + account.getCardUid());

        api.getAccountCardInfo(data, listener);
    }

    /**
     * Sends account data to the API for the given account.
     *
     * @param username    The first value.
     * @param password    The second value.
     * @param field3      The third value.
     * @param account     The account object.
     * @param listener    The callback listener to handle the response or error.
     */
    public void requestAccountRemote(String username, String password, String field3, Account account, CallbackListener listener) {
        api.updateAccountRemote(username, password, field3, account, listener);
    }

    /**
     * Checks whether an email may open a new account.
     *
     * @param email        The email to check.
     * @param captchaToken The captcha token for verification.
     * @param listener     The callback listener to handle the response or error.
     */
    public void createAccount(String email, String captchaToken, CallbackListener listener) {
        api.checkEmail(email, captchaToken, listener);
    }

    /**
     * Checks a loyalty card number against its holder's birthday (dd/MM/yyyy).
     *
     * @param cardNumber   The card number.
     * @param birthday     The holder's birthday.
     * @param captchaToken The captcha token for verification.
     * @param listener     The callback listener to handle the response or error.
     */
    public void checkCard(String cardNumber, String birthday, String captchaToken, CallbackListener listener) {
        api.checkCard(cardNumber, birthday, captchaToken, listener);
    }

    /**
     * Requests the card status of a user.
     *
     * @param userId   The user id.
     * @param userKey  The user key.
     * @param listener The callback listener to handle the response or error.
     */
    public void requestCardStatus(String userId, String userKey, CallbackListener listener) {
        api.getCardStatus(userId, userKey, listener);
    }

    /**
     * Requests a store by its id.
     *
     * @param retailId The store id.
     * @param listener The callback listener to handle the response or error.
     */
    public void fetchRetail(String retailId, CallbackListener listener) {
        api.getRetail(retailId, listener);
    }

    /**
     * Sends the PIN chosen for the account's card.
     *
     * @param identifier The account identifier.
     * @param pin        The new PIN.
     * @param account    The account.
     * @param listener   The callback listener to handle the response or error.
     */
    public void submitCardPin(String identifier, String pin, Account account, CallbackListener listener) {
        api.submitCardPin(identifier, pin, account, listener);
    }

    /**
     * Replaces the card PIN.
     *
     * @param userId   The user id.
     * @param oldPin   The current PIN.
     * @param newPin   The new PIN.
     * @param account  The account.
     * @param listener The callback listener to handle the response or error.
     */
    public void changePin(String userId, String oldPin, String newPin, Account account, CallbackListener listener) {
        api.changePin(userId, oldPin, newPin, account, listener);
    }

    /**
     * Changes the account password.
     *
     * @param newPassword The new password.
     * @param email       The account email.
     * @param listener    The callback listener to handle the response or error.
     */
    public void changePassword(String newPassword, String email, CallbackListener listener) {
        api.changePassword(newPassword, email, listener);
    }

    /**
     * Changes the account email.
     *
     * @param newEmail The new email.
     * @param listener The callback listener to handle the response or error.
     */
    public void changeEmail(String newEmail, CallbackListener listener) {
        api.changeEmail(newEmail, listener);
    }

    /**
     * Deletes the account.
     *
     * @param lastName  The holder's last name.
     * @param firstName The holder's first name.
     * @param email     The account email.
     * @param token     The account token.
     * @param listener  The callback listener to handle the response or error.
     */
    public void deleteAccount(String lastName, String firstName, String email, String token, CallbackListener listener) {
        api.deleteAccount(lastName, firstName, email, token, listener);
    }

    /**
     * Requests the list of countries.
     *
     * @param listener The callback listener to handle the response or error.
     */
    public void loadCountries(CallbackListener listener) {
        api.getCountries(listener);
    }

    /**
     * Requests the list of professions.
     *
     * @param listener The callback listener to handle the response or error.
     */
    public void loadProfessions(CallbackListener listener) {
        api.getProfessions(listener);
    }

    /**
     * Requests the list of dwelling types.
     *
     * @param listener The callback listener to handle the response or error.
     */
    public void loadDwellings(CallbackListener listener) {
        api.getDwellings(listener);
    }

    /**
     * Requests the list of marital situations.
     *
     * @param listener The callback listener to handle the response or error.
     */
    public void loadMaritalSituations(CallbackListener listener) {
        api.getMaritalSituations(listener);
    }

    /**
     * Requests the barcode picture of a card.
     *
     * @param cardNumber The card number.
     * @param listener   The callback listener to handle the response or error.
     */
    public void requestBarcode(String cardNumber, CallbackListener listener) {
        api.getBarcode(cardNumber, listener);
    }

    /**
     * Searches the receipts matching the given criteria.
     *
     * @param params   The search criteria.
     * @param listener The callback listener to handle the response or error.
     */
    public void searchTransactions(ExtraMap params, CallbackListener listener) {
        api.searchTransactions(params, listener);
    }

    /**
     * Requests the benefit statement of an account.
     *
     * @param accountId The account id.
     * @param listener  The callback listener to handle the response or error.
     */
    public void fetchBenefitStatement(String accountId, CallbackListener listener) {
        api.getBenefitStatement(accountId, listener);
    }

    /**
     * Requests the offers of an e-tract catalogue.
     *
     * @param catalogueId The catalogue id.
     * @param listener    The callback listener to handle the response or error.
     */
    public void loadEtractCatalogue(String catalogueId, CallbackListener listener) {
        api.getEtractCatalogue(catalogueId, listener);
    }

    /**
     * Requests the promotions of a catalogue in a store.
     *
     * @param catalogueId The catalogue id.
     * @param retailId    The store id.
     * @param listener    The callback listener to handle the response or error.
     */
    public void loadPromotionsCatalogue(String catalogueId, int retailId, CallbackListener listener) {
        api.getPromotionsCatalogue(catalogueId, retailId, listener);
    }

    /**
     * Requests the stores taking part in an agenda item.
     *
     * @param newsId   The agenda item id.
     * @param listener The callback listener to handle the response or error.
     */
    public void loadParticipatingRetails(String newsId, CallbackListener listener) {
        api.getParticipatingRetails(newsId, listener);
    }

    /**
     * Clears the stored session data; the account and the store are kept.
     */
    public void clearSession() {
        SessionStore.clear(this);
    }

    /**
     * Makes the given activity the current one.
     *
     * @param activity The activity.
     */
    public void attachActivity(BaseActivity activity) {
        currentActivity = activity;
    }

    /**
     * Asks for the current store again to learn whether it is still open. The answer goes to the
     * current activity when it listens for it, otherwise to this object.
     */
    public void checkRetailOpening() {
        if (retail != null) {
            CallbackListener listener = (currentActivity instanceof CallbackListener) ? (CallbackListener) currentActivity : this;
            fetchRetail(String.valueOf(retail.getId()), listener);
        }
    }

    /**
     * Requests the news, banners, card bonus, gifts and account lists; the answers come back to
     * this object.
     */
    public void refreshData() {
        api.getNews(retail, this);
        api.getBanners(this);
        requestAccountCardInfo(this);
        if (account != null) {
            api.getGifts(account, this);
        }
        refreshAccount();
    }

    /**
     * Checks whether this version of the application must be updated. The answer goes to the
     * activity when it listens for it, otherwise to this object.
     *
     * @param activity The activity that started the check.
     */
    public void initialize(Activity activity) {
        CallbackListener listener = (activity instanceof CallbackListener) ? (CallbackListener) activity : this;
        api.checkVersion(AppUtils.getVersionName(this), listener);
    }

    /**
     * Keeps the downloaded configuration and saves it to persistent storage.
     *
     * @param response The configuration map.
     */
    public void saveConfig(Object response) {
        config = (ExtraMap) response;
        StorageUtils.save(this, config, "config.ini");
    }

    /**
     * Records the configuration state.
     *
     * @param state    The state.
     * @param listener The listener the state was reached for.
     */
    public void setConfigState(int state, CallbackListener listener) {
        configState = state;
    }

    /**
     * Sets the listener that also receives the account lists answer.
     *
     * @param listener The listener.
     */
    public void setCartListener(CallbackListener listener) {
        cartListener = listener;
    }

    /**
     * Sets the listener for data callbacks.
     *
     * @param listener The listener.
     */
    public void setDataCallback(CallbackListener listener) {
        dataCallback = listener;
    }

    /**
     * Lifecycle listener for managing app state transitions (foreground/background).
     */
    public class AppLifecycleListener implements LifecycleObserver {

        /**
         * Called when the app moves to the background.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onMoveToBackground() {
        }

        /**
         * Called when the app moves to the foreground.
         * Checks for maintenance status unless the splash screen is shown.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onMoveToForeground() {
            // No check is made while the splash screen is current. Any exception is discarded, so
            // it never propagates out of the lifecycle callback.
            if (currentActivity instanceof SplashActivity) {
                return;
            }
            try {
                checkMaintenance();
            } catch (Exception e) {
            }
        }
    }
}
