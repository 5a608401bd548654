/*
 * Every public method forwards to call with a fixed request code, the remote method name and its
 * arguments. call checks connectivity, takes a snapshot of the token and endpoint, runs the
 * XML-RPC request on a pooled worker thread, turns the reply into ExtraMap and Object[] values
 * with decode, and posts success or failure back through the main-looper handler. Network loss,
 * server faults and other exceptions all end in onRequestFailed; a 404 fault on getAccountDetails
 * is reported under code 400, and a 401 fault also opens the token error screen. The only mutable
 * shared state is the session token, which is volatile so a token set on one thread is seen by
 * calls started on another.
 */
package e3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import b3.CallbackListener;
import base.BaseActivity;
import fr.magasinsu.app.R;
import fr.tallano.systemeu.SystemeUApplication;
import fr.tallano.systemeu.activity.ErrorTokenBmcActivity;
import o4.ExtraMap;
import z2.AppUtils;

/**
 * The retailer's back end, spoken to in XML-RPC: the RPC method is the Java method's name and the
 * parameters are sent in the Java order (the listener excepted), with the session token as the
 * basic-auth user name. Each call runs off the main thread; its listener is called on the main
 * thread with the request code, and receives structs as ExtraMap and arrays as Object[].
 */
public class ApiClient {

    /**
     * Used for the connectivity check and string resources and, when it is the application object,
     * to find the screen on top for the 401 redirection.
     */
    private final Context context;
    /**
     * One XmlRpcClient serves all calls; each call passes its own config, so its URL and token
     * need no shared mutable state.
     */
    private final XmlRpcClient client = new XmlRpcClient();
    /**
     * A cached pool creates threads as needed, so concurrent requests are not queued behind a slow
     * one.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Every listener callback is posted here, so listeners run on the main thread and may touch
     * views directly.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts empty, so calls made before sign-in send an empty basic-auth user name rather than
     * null.
     */
    private volatile String sessionToken = "";

    public ApiClient(Context context) {
        this.context = context;
    }

    public void setSessionToken(String token) {
        // Null becomes "", so the value call reads is never null.
        sessionToken = token == null ? "" : token;
    }

    /**
     * Each wrapper owns a distinct request code, the first number the listener receives; a
     * listener shared by several requests tells them apart by it, so a new wrapper needs a code
     * not used here.
     */
    public void search(String query, CallbackListener l) { call(701, l, "search", query); }

    public void getStoresNear(Float lat, Float lon, int distance, int page, int limit, CallbackListener l) { call(702, l, "getStoresNear", lat, lon, distance, page, limit); }

    public void getStoresNearby(Float lat, Float lon, int distance, int page, int limit, CallbackListener l) { call(703, l, "getStoresNearby", lat, lon, distance, page, limit); }

    /**
     * The raw Hashtable goes out as an XML-RPC struct; page and limit may be null, which is
     * allowed because call enables the extensions that carry null values.
     */
    public void searchProducts(Hashtable ids, Object[] retailIds, Object[] filters, Object[] options, int mode, String sort, Integer page, Integer limit, CallbackListener l) {
        call(303, l, "searchProducts", ids, retailIds, filters, options, mode, sort, page, limit);
    }

    public void getRetailInfo(Map<String, Object> retail, CallbackListener l) { call(500, l, "getRetailInfo", retail); }

    public void getRetailDetails(Map<String, Object> retail, CallbackListener l) { call(706, l, "getRetailDetails", retail); }

    public void getRetailSettings(Map<String, Object> retail, CallbackListener l) { call(707, l, "getRetailSettings", retail); }

    /**
     * A 404 fault on this call reaches the listener under code 400 with status 404; see call.
     */
    public void getAccountDetails(String identifier, CallbackListener l) { call(404, l, "getAccountDetails", identifier); }

    public void getAccountInfo(Map<String, Object> account, CallbackListener l) { call(603, l, "getAccountInfo", account); }

    public void lookupCard(String cardNumber, CallbackListener l) { call(413, l, "lookupCard", cardNumber); }

    public void login(String email, String password, String captchaToken, CallbackListener l) { call(400, l, "login", email, password, captchaToken); }

    public void accountLogin(String cardNumber, String email, Map<String, Object> account, CallbackListener l) { call(712, l, "accountLogin", cardNumber, email, account); }

    public void getStoreInfo(CallbackListener l) { call(713, l, "getStoreInfo"); }

    public void getStores(CallbackListener l) { call(714, l, "getStores"); }

    public void searchStores(String filter, CallbackListener l) { call(715, l, "searchStores", filter); }

    public void getStoreConfig(CallbackListener l) { call(1, l, "getStoreConfig"); }

    public void getStorePreferences(CallbackListener l) { call(717, l, "getStorePreferences"); }

    public void postStore(String retailId, String field, String value, CallbackListener l) { call(718, l, "postStore", retailId, field, value); }

    public void getById(int id, CallbackListener l) { call(719, l, "getById", id); }

    public void getDetails(Integer id, CallbackListener l) { call(720, l, "getDetails", id); }

    public void lookup(String keywords, CallbackListener l) { call(721, l, "lookup", keywords); }

    public void getByCode(String code, CallbackListener l) { call(308, l, "getByCode", code); }

    public void getProductByCode(String code, int type, CallbackListener l) { call(723, l, "getProductByCode", code, type); }

    public void getCategoryProducts(String category, CallbackListener l) { call(724, l, "getCategoryProducts", category); }

    public void getProductsByCategory(String categoryIds, CallbackListener l) { call(725, l, "getProductsByCategory", categoryIds); }

    public void getPagedProducts(Integer catalogueId, Integer page, CallbackListener l) { call(726, l, "getPagedProducts", catalogueId, page); }

    public void getCatalogueUpdates(CallbackListener l) { call(727, l, "getCatalogueUpdates"); }

    public void getCataloguePage(Integer type, Map<String, Object> retail, Object catalogue, int offset, CallbackListener l) { call(306, l, "getCataloguePage", type, retail, catalogue, offset); }

    public void getBrochure(String retailCode, int page, int limit, CallbackListener l) { call(201, l, "getBrochure", retailCode, page, limit); }

    public void verifyAccount(Map<String, Object> params, CallbackListener l) { call(730, l, "verifyAccount", params); }

    public void checkCaptcha(Map<String, Object> params, CallbackListener l) { call(731, l, "checkCaptcha", params); }

    public void resetPassword(Map<String, Object> params, CallbackListener l) { call(407, l, "resetPassword", params); }

    public void register(Map<String, Object> account, String captchaToken, CallbackListener l) { call(401, l, "register", account, captchaToken); }

    public void registerUser(String value, String field, String identifier, CallbackListener l) { call(734, l, "registerUser", value, field, identifier); }

    public void getProfile(String identifier, CallbackListener l) { call(735, l, "getProfile", identifier); }

    public void updateProfile(String accountId, String field, String value, String returnedField, CallbackListener l) { call(736, l, "updateProfile", accountId, field, value, returnedField); }

    public void addToShoppingList(Map<String, Object> account, String listId, Map<String, Object> product, CallbackListener l) { call(602, l, "addToShoppingList", account, listId, product); }

    public void syncShoppingList(Map<String, Object> account, String name, CallbackListener l) { call(601, l, "syncShoppingList", account, name); }

    public void getAccountShoppingList(Map<String, Object> account, String listId, CallbackListener l) { call(739, l, "getAccountShoppingList", account, listId); }

    public void getShoppingListItems(String listId, CallbackListener l) { call(740, l, "getShoppingListItems", listId); }

    public void updateCart(Map<String, Object> account, String listId, CallbackListener l) { call(741, l, "updateCart", account, listId); }

    public void getRetailField(Map<String, Object> account, String retailId, String field, CallbackListener l) { call(742, l, "getRetailField", account, retailId, field); }

    public void getRetailPreferences(Map<String, Object> account, String retailId, String key, CallbackListener l) { call(743, l, "getRetailPreferences", account, retailId, key); }

    public void getPromotion(Map<String, Object> account, String catalogueId, CallbackListener l) { call(744, l, "getPromotion", account, catalogueId); }

    public void searchByNames(String name, String aisle, CallbackListener l) { call(745, l, "searchByNames", name, aisle); }

    public void init(CallbackListener l) { call(746, l, "init"); }

    public void startSession(Map<String, Object> session, CallbackListener l) { call(747, l, "startSession", session); }

    public void updateRemoteCard(Map<String, Object> account, Map<String, Object> card, CallbackListener l) { call(409, l, "updateRemoteCard", account, card); }

    public void syncAccount(Map<String, Object> account, CallbackListener l) { call(403, l, "syncAccount", account); }

    public void getAccountCardInfo(Map<String, Object> params, CallbackListener l) { call(202, l, "getAccountCardInfo", params); }

    public void updateAccountRemote(String email, String password, String field, Map<String, Object> account, CallbackListener l) { call(751, l, "updateAccountRemote", email, password, field, account); }

    public void checkEmail(String email, String captchaToken, CallbackListener l) { call(420, l, "checkEmail", email, captchaToken); }

    public void checkCard(String cardNumber, String birthday, String captchaToken, CallbackListener l) { call(402, l, "checkCard", cardNumber, birthday, captchaToken); }

    public void getCardStatus(String userId, String userKey, CallbackListener l) { call(406, l, "getCardStatus", userId, userKey); }

    public void getRetail(String retailId, CallbackListener l) { call(305, l, "getRetail", retailId); }

    public void submitCardPin(String identifier, String pin, Map<String, Object> account, CallbackListener l) { call(414, l, "submitCardPin", identifier, pin, account); }

    public void changePin(String userId, String oldPin, String newPin, Map<String, Object> account, CallbackListener l) { call(415, l, "changePin", userId, oldPin, newPin, account); }

    public void changePassword(String newPassword, String email, CallbackListener l) { call(758, l, "changePassword", newPassword, email); }

    public void changeEmail(String newEmail, CallbackListener l) { call(759, l, "changeEmail", newEmail); }

    public void deleteAccount(String lastName, String firstName, String email, String token, CallbackListener l) { call(760, l, "deleteAccount", lastName, firstName, email, token); }

    public void getCountries(CallbackListener l) { call(761, l, "getCountries"); }

    public void getProfessions(CallbackListener l) { call(762, l, "getProfessions"); }

    public void getDwellings(CallbackListener l) { call(410, l, "getDwellings"); }

    public void getMaritalSituations(CallbackListener l) { call(411, l, "getMaritalSituations"); }

    public void getBarcode(String cardNumber, CallbackListener l) { call(408, l, "getBarcode", cardNumber); }

    public void searchTransactions(Map<String, Object> params, CallbackListener l) { call(766, l, "searchTransactions", params); }

    public void getBenefitStatement(String accountId, CallbackListener l) { call(503, l, "getBenefitStatement", accountId); }

    public void getEtractCatalogue(String catalogueId, CallbackListener l) { call(501, l, "getEtractCatalogue", catalogueId); }

    public void getPromotionsCatalogue(String catalogueId, int retailId, CallbackListener l) { call(504, l, "getPromotionsCatalogue", catalogueId, retailId); }

    public void getParticipatingRetails(String newsId, CallbackListener l) { call(502, l, "getParticipatingRetails", newsId); }

    public void getNews(Map<String, Object> retail, CallbackListener l) { call(10, l, "getNews", retail); }

    public void getBanners(CallbackListener l) { call(113, l, "getBanners"); }

    public void getGifts(Map<String, Object> account, CallbackListener l) { call(203, l, "getGifts", account); }

    public void checkVersion(String versionName, CallbackListener l) { call(1999, l, "checkVersion", versionName); }

    /** Sends one request off the main thread and hands its outcome to the listener on the main thread. */
    private void call(final int code, final CallbackListener listener, final String method, final Object... params) {
        // Without network nothing is queued; the failure carries status 0 and a null extra object.
        // It is still posted rather than called inline, so the listener always runs after call has
        // returned.
        if (!AppUtils.isNetworkAvailable(context)) {
            final String message = context.getString(R.string.errorNoNetwork);
            mainHandler.post(() -> listener.onRequestFailed(code, 0, message, 0, null));
            return;
        }
        // The token is read once here on the calling thread, so a token change while the request
        // waits in the pool does not affect it.
        final String token = sessionToken;
        // A system property "api.url" overrides the endpoint from resources; it is read on every
        // call, so changing it affects only later calls.
        final String url = System.getProperty("api.url", context.getString(R.string.api_url));
        executor.execute(() -> {
            try {
                // A fresh config for each request because it carries this call's URL and token.
                XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
                config.setServerURL(new URL(url));
                config.setEnabledForExtensions(true); // null values (no store, no account id)
                // The session token travels as the HTTP basic-auth user name with an empty
                // password.
                config.setBasicUserName(token);
                config.setBasicPassword("");
                // Both timeouts are in milliseconds: 15 s to connect and 30 s for the reply.
                config.setConnectionTimeout(15000);
                config.setReplyTimeout(30000);
                // Decoding runs on the worker, so the main thread only receives ready-made values;
                // the boolean the listener returns is not used here.
                final Object response = decode(client.execute(config, method, params));
                mainHandler.post(() -> listener.onRequestResponse(code, response, 0));
            } catch (XmlRpcException e) {
                // A fault carries the server's status; a transport failure its cause (e.g. SSL).
                final Object extra = e.getCause() != null ? e.getCause() : e;
                // An account the server does not know is refused: reported under the sign-in code
                // 400, on which the splash drops the stored account.
                final int failed = code == 404 && e.code == 404 ? 400 : code;
                // The redirection and the failure callback both run on the main thread, the
                // redirection first; the listener still receives the failure afterwards.
                mainHandler.post(() -> {
                    // 401: the session token is refused; the user logs in again from the token error screen.
                    BaseActivity current = context instanceof SystemeUApplication ? ((SystemeUApplication) context).currentActivity : null;
                    // The redirection needs the application object as context and a current
                    // activity; otherwise a 401 reaches only the listener.
                    if (e.code == 401 && current != null) {
                        ErrorTokenBmcActivity.launch(current, e.getMessage());
                    }
                    // failed may be 400 while e.code stays 404, so a listener can still see the
                    // real fault code next to the remapped request code.
                    listener.onRequestFailed(failed, e.code, e.getMessage(), 0, extra);
                });
            } catch (Exception e) {
                // Any other exception, such as a malformed endpoint URL, is reported with status 0
                // and the exception itself as the extra object.
                mainHandler.post(() -> listener.onRequestFailed(code, 0, e.getMessage(), 0, e));
            }
        });
    }

    /** Structs become ExtraMap and arrays Object[], at every depth. */
    @SuppressWarnings("unchecked")
    private static Object decode(Object value) {
        // Keys are turned into text with String.valueOf, so a null key becomes "null", and two
        // keys with the same text keep the one visited later. For example {"list":[{"id":1}]}
        // becomes an ExtraMap whose "list" is an Object[] holding an ExtraMap with "id" mapped to
        // 1.
        if (value instanceof Map) {
            ExtraMap map = new ExtraMap();
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), decode(e.getValue()));
            }
            return map;
        }
        // Only Object[] is walked; arrays of primitives, such as the byte[] XML-RPC gives for
        // base64 data, fall through unchanged.
        if (value instanceof Object[]) {
            Object[] array = (Object[]) value;
            Object[] out = new Object[array.length];
            for (int i = 0; i < array.length; i++) {
                out[i] = decode(array[i]);
            }
            return out;
        }
        // Strings, numbers, booleans, dates, byte arrays and null come back as they are.
        return value;
    }
}
