package e3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Date;
import java.util.function.Consumer;

import b3.CallbackListener;
import o4.ExtraMap;
import server.ApiServer;

/** The client against the back end's replacement (stubs/server), one test per area of the API. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApiClientTest {

    private static final String MARIE = "marie.durand@example.com", PASSWORD = "Secret123";
    private ApiServer server;
    private ApiClient api;

    /** One answer: request code, success or not, the response or the failure's status and message. */
    private static class Reply {
        Integer code;
        boolean ok;
        Object value;
        int status;
        String message;

        ExtraMap map() { return (ExtraMap) value; }
    }

    @Before
    public void setUp() throws Exception {
        server = new ApiServer().start(0);
        System.setProperty("api.url", "http://127.0.0.1:" + server.port() + "/xmlrpc");
        api = new ApiClient(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        System.clearProperty("api.url");
        server.stop();
    }

    private Reply call(Consumer<CallbackListener> request) throws InterruptedException {
        Reply r = new Reply();
        request.accept(new CallbackListener() {
            public void onRequestFailed(int code, int status, String message, int extraCode, Object extra) {
                r.status = status;
                r.message = message;
                r.code = code;
            }

            public boolean onRequestResponse(int code, Object response, int extraCode) {
                r.ok = true;
                r.value = response;
                r.code = code;
                return false;
            }
        });
        for (int i = 0; i < 500 && r.code == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("no answer", r.code);
        return r;
    }

    private Reply ok(int code, Consumer<CallbackListener> request) throws InterruptedException {
        Reply r = call(request);
        assertTrue(r.message, r.ok);
        assertEquals(code, (int) r.code);
        return r;
    }

    private void fails(int code, int status, Consumer<CallbackListener> request) throws InterruptedException {
        Reply r = call(request);
        assertFalse(r.ok);
        assertEquals(code, (int) r.code);
        assertEquals(r.message, status, r.status);
    }

    private static ExtraMap m(Object... kv) {
        ExtraMap map = new ExtraMap();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    private static Object[] ids(Object[] items) {
        return Arrays.stream(items).map(o -> ((ExtraMap) o).get("id")).toArray();
    }

    private ExtraMap login() throws InterruptedException {
        return ok(400, l -> api.login(MARIE, PASSWORD, "captcha", l)).map();
    }

    @Test
    public void sessionAndConfig() throws Exception {
        ExtraMap session = ok(747, l -> api.startSession(m("client_id", "app", "client_version", "1.0"), l)).map();
        assertEquals("app", session.getString("client_id"));
        api.setSessionToken(session.getString("token"));
        assertEquals("1.0.0", ok(1, l -> api.getStoreConfig(l)).map().getString("latest_version"));
        ExtraMap version = ok(1999, l -> api.checkVersion("0.9.5", l)).map();
        assertTrue(version.getBoolean("toto", false));
        assertFalse(version.getBoolean("mandatory", true));
        assertEquals(6, ok(761, l -> api.getCountries(l)).map().getArray("pays").length);

        api.setSessionToken("not-a-session");
        fails(1, 401, l -> api.getStoreConfig(l));

        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Reply offline = call(l -> api.getBanners(l));
        assertEquals(113, (int) offline.code);
        assertEquals(app.getString(fr.magasinsu.app.R.string.errorNoNetwork), offline.message);
    }

    @Test
    public void accountRegisterLoginDetailsAndSync() throws Exception {
        assertEquals("ACCOUNT_EXIST", ok(420, l -> api.checkEmail(MARIE, "c", l)).map().getString("response"));
        assertEquals("OK", ok(420, l -> api.checkEmail("new@example.com", "c", l)).map().getString("response"));
        ExtraMap created = ok(401, l -> api.register(m("email", "new@example.com", "password", "Passw0rdX",
                "first_name", "Léa", "retail_id", 102), "c", l)).map();
        assertEquals("new@example.com", created.getString("email"));
        assertEquals(102, created.getInt("retail_id", -1));
        fails(401, 409, l -> api.register(m("email", MARIE, "password", "Passw0rdX"), "c", l));
        fails(400, 24, l -> api.login("new@example.com", "Passw0rdX", "c", l));
        fails(400, 403, l -> api.login(MARIE, "wrong", "c", l));
        Reply pending = call(l -> api.login("hugo.petit@example.com", PASSWORD, "c", l));
        assertEquals(23, pending.status);
        assertTrue(pending.message.startsWith("https://"));

        ExtraMap account = login();
        assertEquals("89390000000017", account.getString("card_number"));
        assertEquals("5.00", account.getString("bonus"));
        assertEquals("Durand", ok(404, l -> api.getAccountDetails(MARIE, l)).map().getString("last_name"));
        fails(400, 404, l -> api.getAccountDetails("nobody@example.com", l));
        account.put("city", "Cassis");
        assertEquals("Cassis", ok(403, l -> api.syncAccount(account, l)).map().getString("city"));
        assertEquals("Cassis", ok(404, l -> api.getAccountDetails(MARIE, l)).map().getString("city"));
    }

    @Test
    public void accountCardCheckAndPin() throws Exception {
        assertEquals(21, ok(402, l -> api.checkCard("89399999999999", "01/01/1980", "c", l)).map().getInt("error", -1));
        assertEquals(22, ok(402, l -> api.checkCard("89390000000048", "30/01/1960", "c", l)).map().getInt("error", -1));
        assertEquals(20, ok(402, l -> api.checkCard("89390000000017", "14/03/1985", "c", l)).map().getInt("error", -1));
        assertEquals(10, ok(402, l -> api.checkCard("89390000000024", "01/01/2000", "c", l)).map().getInt("error", -1));
        ExtraMap card = ok(402, l -> api.checkCard("89390000000024", "02/07/1990", "c", l)).map();
        assertEquals(-1, card.getInt("error", -1));
        assertEquals("", card.getString("email"));
        assertEquals("103", card.getString("retail_id"));
        fails(402, 23, l -> api.checkCard("89390000000055", "05/05/1995", "c", l));

        ExtraMap paul = ok(400, l -> api.login("paul.martin@example.com", PASSWORD, "c", l)).map();
        ExtraMap linked = ok(409, l -> api.updateRemoteCard(paul, card, l)).map();
        assertEquals("CU024", linked.getString("card_u_id"));
        assertTrue(linked.getBoolean("card_locked", false));
        ok(414, l -> api.submitCardPin("paul.martin@example.com", "4321", linked, l));
        fails(414, 409, l -> api.submitCardPin("paul.martin@example.com", "4321", linked, l));

        fails(415, 403, l -> api.changePin("U1001", "0000", "5678", m(), l));
        ok(415, l -> api.changePin("U1001", "1234", "5678", m(), l));
        assertEquals(3, login().getInt("remaining_pin_tries", 0));
        fails(408, 404, l -> api.getBarcode("123", l));
        byte[] png = ok(408, l -> api.getBarcode("89390000000017", l)).map().getBytes("barcode");
        assertEquals('P', png[1]);
    }

    @Test
    public void storesAndRetail() throws Exception {
        ExtraMap store = ok(305, l -> api.getRetail("101", l)).map();
        assertEquals("Magasin du Vieux-Port", store.getString("name"));
        assertEquals(Integer.valueOf(101), store.getInteger("id"));
        assertEquals(1, ok(305, l -> api.getRetail("-1", l)).map().getInt("error", 0));
        fails(305, 410, l -> api.getRetail("104", l));
        Object[] near = ok(702, l -> api.getStoresNear(43.3f, 5.37f, 10, 1, 200, l)).map().getArray("items");
        assertArrayEquals(new Object[]{101}, ids(near));
        assertEquals(5, ok(714, l -> api.getStores(l)).map().getArray("items").length);
        ExtraMap dpts = ok(502, l -> api.getParticipatingRetails("51", l)).map();
        assertEquals(2, dpts.getMap("13").getArray("retails").length);
        assertEquals("Loire-Atlantique", dpts.getMap("44").getString("name"));
    }

    @Test
    public void productsAndCategories() throws Exception {
        ExtraMap product = ok(308, l -> api.getByCode("3560070000036", l)).map();
        assertEquals("Boissons", product.getString("aisle"));
        assertEquals(1.5f, product.getFloat("promo_price"), 0.001);
        assertTrue(product.get("date_from") instanceof Date);
        fails(308, 404, l -> api.getByCode("123", l));

        java.util.Hashtable ids = new java.util.Hashtable();
        ids.put("catalogue_id", 21);
        Object[] name = {m("name", "name", "type", 1, "value", "yaourts")};
        Object[] found = ok(303, l -> api.searchProducts(ids, new Object[]{101}, name, new Object[0], 1, "name", 1, 100, l))
                .map().getArray("products");
        assertArrayEquals(new Object[]{5}, ids(found));
        Object[] price = {m("name", "price", "type", 5, "value", new Object[]{2.0, 10.0})};
        found = ok(303, l -> api.searchProducts(ids, new Object[0], price, new Object[0], 1, "price", 1, 100, l))
                .map().getArray("products");
        assertArrayEquals(new Object[]{4, 2}, ids(found));

        Object[] categories = ok(306, l -> api.getCataloguePage(1, m("id", 101), m("id", 12), 306, l)).map().getArray("categories");
        assertEquals("Épicerie", ((ExtraMap) categories[0]).getString("name"));
        assertEquals(2, categories.length);
    }

    @Test
    public void cataloguesEtractsAndPromotions() throws Exception {
        Object[] tracts = ok(500, l -> api.getRetailInfo(m("id", 101), l)).map().getArray("catalogues_list");
        assertArrayEquals(new Object[]{11, 12}, ids(tracts));
        assertTrue(((ExtraMap) tracts[0]).get("end_date") instanceof Date);
        assertArrayEquals(new Object[]{11}, ids(ok(500, l -> api.getRetailInfo(null, l)).map().getArray("catalogues_list")));

        ExtraMap etract = ok(501, l -> api.getEtractCatalogue("11", l)).map();
        assertEquals(3, etract.getArray("products_list").length);
        assertArrayEquals(new Object[]{"Épicerie", "Boissons", "Frais"}, etract.getArray("categories_list"));
        assertArrayEquals(new Object[]{"boissons"}, ((ExtraMap) etract.getArray("products_list")[1]).getArray("categories"));
        fails(501, 404, l -> api.getEtractCatalogue("99", l));
        assertEquals(2, ok(504, l -> api.getPromotionsCatalogue("12", 101, l)).map().getArray("products_list").length);
        assertEquals(0, ok(504, l -> api.getPromotionsCatalogue("12", 102, l)).map().getArray("products_list").length);
    }

    @Test
    public void shoppingLists() throws Exception {
        ExtraMap account = login();
        ExtraMap created = ok(601, l -> api.syncShoppingList(account, "Pique-nique", l)).map();
        assertEquals("Pique-nique", created.getString("list_libelle"));
        String id = created.getString("list_id");
        ok(602, l -> api.addToShoppingList(account, id, m("ean", "3560070000043"), l));
        fails(602, 404, l -> api.addToShoppingList(account, "nope", m("ean", "3560070000043"), l));

        Object[] lists = ok(603, l -> api.getAccountInfo(account, l)).map().getArray("lists");
        assertEquals(3, lists.length);
        ExtraMap list = (ExtraMap) lists[2];
        assertEquals("Pique-nique", list.getString("name"));
        assertEquals("Eau minérale 6 x 1,5 L", ((ExtraMap) list.getArray("list_products")[0]).getString("name"));
    }

    @Test
    public void agendaBannersGiftsAndBonus() throws Exception {
        Object[] news = ok(10, l -> api.getNews(m("id", 101), l)).map().getArray("items");
        assertArrayEquals(new Object[]{51, 52}, ids(news));
        assertTrue(((ExtraMap) news[0]).get("date") instanceof Date);
        ExtraMap banners = ok(113, l -> api.getBanners(l)).map();
        assertEquals(0, (int) banners.getInteger("error"));
        assertEquals("Drive", banners.getMap("home_right").getString("title"));

        ExtraMap account = login();
        Object[] gifts = (Object[]) ok(203, l -> api.getGifts(account, l)).value;
        assertArrayEquals(new Object[]{31}, ids(gifts));
        assertArrayEquals(new Object[]{8, 9}, ids(((ExtraMap) gifts[0]).getArray("products")));
        Object[] bonus = (Object[]) ok(202, l -> api.getAccountCardInfo(m("store_id", "101", "card_u_id", "CU017"), l)).value;
        assertArrayEquals(new Object[]{21}, ids(bonus));
        assertEquals(0, ((Object[]) ok(202, l -> api.getAccountCardInfo(m("store_id", "103", "card_u_id", "CU024"), l)).value).length);
    }

    @Test
    public void eTicketsAndBenefits() throws Exception {
        java.text.SimpleDateFormat us = new java.text.SimpleDateFormat("MM/dd/yyyy");
        String end = us.format(new Date()), start = us.format(new Date(System.currentTimeMillis() - 60L * 86400000));
        ExtraMap params = m("min_amount", "-9999999.99", "max_amount", "9999999.99", "card_u_id", "CU017",
                "start_date", start, "end_date", end, "caution", false, "offset", 0, "limit", 100);
        assertArrayEquals(new Object[]{9001, 9002, 9003}, ids(ok(766, l -> api.searchTransactions(params, l)).map().getArray("transactions")));
        params.put("caution", true);
        Object[] guaranteed = ok(766, l -> api.searchTransactions(params, l)).map().getArray("transactions");
        assertArrayEquals(new Object[]{9002}, ids(guaranteed));
        assertTrue(((ExtraMap) guaranteed[0]).get("date") instanceof Date);

        ExtraMap statement = ok(503, l -> api.getBenefitStatement("1001", l)).map();
        assertEquals("Février", ((ExtraMap) statement.getArray("data")[1]).getString("month"));
        assertNotNull(statement.getString("date_actu"));
        fails(503, 404, l -> api.getBenefitStatement("42", l));
    }
}
