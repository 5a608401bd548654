/*
 * Reads a record file into memory and answers calls from it. Every non-blank line not starting
 * with # is a record kind and a space, then key=value pairs split on ";"; records fill in-memory
 * maps of config, choices, stores, categories, catalogues, products, news, banners, tickets,
 * benefits, cards, accounts and shopping lists. Dates may be written as "today" or "today+N",
 * counted from the day the data was loaded. The public methods read and change these maps, return
 * plain maps and arrays, and report failures as XmlRpcException with a numeric code. The caller
 * sets the session field before each call; the methods that need a signed-in account read it.
 */
package server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.apache.xmlrpc.XmlRpcException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Stands in for the retailer's back end logic (which cannot be had): every public method is one
 * XML-RPC method of the app's e3.ApiClient, answered from the data of api-data.txt kept in memory.
 * Faults: 400 bad input, 401 invalid session, 403 refused (password, PIN, token), 404 unknown,
 * 409 already used, 410 store closed, 423 card blocked (no PIN tries left), 23 activation to
 * finish (message = URL), 24 email not validated.
 */
final class Backend {

    private static final List<String> EDITABLE = Arrays.asList("civility", "first_name", "last_name", "birthday",
            "address", "postal_code", "city", "country", "phone", "mobile_phone", "dwelling", "marital_situation",
            "profession", "opt_in", "email_opt_in", "marketing_opt_in", "commercial_opt_in", "course_newsletter",
            "store_newsletter", "children", "retail_id", "demat", "demat_client", "demat_mail");
    private static final List<String> FLAGS = Arrays.asList("validated", "active", "opt_in", "email_opt_in",
            "marketing_opt_in", "commercial_opt_in", "course_newsletter", "store_newsletter", "demat", "demat_client", "demat_mail");
    /** Optional texts and lists of an e-tract offer, as the data file gives them. */
    private static final List<String> OFFER_TEXTS = Arrays.asList("primary_color", "secondary_color", "label_before_price",
            "label_after_price", "lot_price", "lot_price_note", "weight_price", "eco_description", "discount_description", "summary_html");
    private static final List<String> OFFER_LISTS = Arrays.asList("vsas", "vsas_labels", "other_pictures");
    private static final List<String> CARD_KEYS = Arrays.asList("card_number", "card_u_id", "email", "civility",
            "first_name", "last_name", "birthday", "address", "postal_code", "city", "country");

    private final LocalDate today = LocalDate.now();
    final Map<String, String> config = new LinkedHashMap<>();
    private final Map<String, List<String>> choices = new HashMap<>();
    private final Map<Integer, Map<String, String>> stores = new LinkedHashMap<>();
    private final Map<Integer, String> categories = new LinkedHashMap<>();
    private final Map<Integer, Map<String, String>> catalogues = new LinkedHashMap<>();
    private final Map<Integer, Map<String, String>> products = new LinkedHashMap<>();
    private final List<Map<String, String>> news = new ArrayList<>(), banners = new ArrayList<>(),
            tickets = new ArrayList<>(), benefits = new ArrayList<>();
    private final Map<String, Map<String, Object>> cards = new LinkedHashMap<>();
    private final List<Map<String, Object>> accounts = new ArrayList<>();
    private final Map<Object, List<Map<String, Object>>> lists = new HashMap<>();
    private final Map<String, Map<String, Object>> sessions = new HashMap<>();
    private int nextId = 2000;
    /** The session of the call being answered (null without a token). */
    Map<String, Object> session;

    Backend(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            Map<String, String> r = new LinkedHashMap<>();
            for (String part : line.substring(line.indexOf(' ') + 1).split(";")) {
                r.put(part.substring(0, part.indexOf('=')).trim(), part.substring(part.indexOf('=') + 1).trim());
            }
            switch (line.substring(0, line.indexOf(' '))) {
                case "config": config.putAll(r); break;
                case "choices": choices.put(r.get("name"), split(r.get("values"))); break;
                case "store": stores.put(Integer.valueOf(r.get("id")), r); break;
                case "category": categories.put(Integer.valueOf(r.get("id")), r.get("name")); break;
                case "catalogue": catalogues.put(Integer.valueOf(r.get("id")), r); break;
                case "product": products.put(Integer.valueOf(r.get("id")), r); break;
                case "offer": products.get(Integer.valueOf(r.get("id"))).putAll(r); break;
                case "news": news.add(r); break;
                case "banner": banners.add(r); break;
                case "ticket": tickets.add(r); break;
                case "benefit": benefits.add(r); break;
                case "card":
                    Map<String, Object> card = new HashMap<>(r);
                    card.put("remaining_pin_tries", 3);
                    cards.put(r.get("card_number"), card);
                    break;
                case "account":
                    Map<String, Object> acc = new HashMap<>(r);
                    for (String k : FLAGS) acc.put(k, Boolean.parseBoolean(r.get(k)));
                    acc.put("retail_id", intOf(r.get("retail_id"), -1));
                    accounts.add(acc);
                    break;
                case "shopping_list":
                    List<Object> items = new ArrayList<>();
                    for (String id : split(r.get("products"))) items.add(productMap(products.get(Integer.valueOf(id))));
                    lists.computeIfAbsent(r.get("account_id"), k -> new ArrayList<>())
                            .add(map("id", r.get("id"), "uid", UUID.randomUUID().toString(), "name", r.get("name"), "list_products", items));
                    break;
                default: throw new IOException("Unknown record: " + line);
            }
        }
    }

    /** The session a token names, or null. */
    Map<String, Object> sessionFor(String token) { return sessions.get(token); }

    // ---- session and configuration

    public Object startSession(Map<String, Object> s) {
        Map<String, Object> sess = sessions.get(str(s.get("token")));
        if (sess == null) {
            String token = UUID.randomUUID().toString().replace("-", "");
            sess = map("id", nextId++, "token", token);
            sessions.put(token, sess);
        }
        sess.put("client_id", str(s.get("client_id")));
        sess.put("client_version", str(s.get("client_version")));
        Map<String, Object> acc = find(a -> a.get("account_id").equals(str(s.get("account_id"))));
        if (acc != null) sess.put("account_id", acc.get("account_id")); else sess.remove("account_id");
        return new HashMap<>(sess);
    }

    public Object getStoreConfig() { return new HashMap<String, Object>(config); }

    public Object init() { return map("config", getStoreConfig(), "date", new Date()); }

    public Object checkVersion(String version) {
        return map("toto", compareVersions(version, config.get("latest_version")) < 0,
                "mandatory", compareVersions(version, config.get("min_version")) < 0,
                "description", config.get("update_description"));
    }

    public Object getCountries() { return map("pays", choices.get("pays").toArray()); }

    public Object getProfessions() { return map("profession", choices.get("profession").toArray()); }

    public Object getDwellings() { return map("dwelling", choices.get("dwelling").toArray()); }

    public Object getMaritalSituations() { return map("marital_situation", choices.get("marital_situation").toArray()); }

    // ---- accounts

    public Object checkEmail(String email, String captcha) throws XmlRpcException {
        checkEmailFormat(email);
        if (byEmail(email) != null) return map("response", "ACCOUNT_EXIST");
        boolean fraud = split(config.get("fraud_domains")).contains(email.substring(email.indexOf('@') + 1).toLowerCase());
        return map("response", fraud ? "MAIL_FRAUDULEUX" : "OK");
    }

    public Object register(Map<String, Object> in, String captcha) throws XmlRpcException {
        String email = str(in.get("email")), password = str(in.get("password"));
        checkEmailFormat(email);
        if (!password.matches("(?=.*[a-z])(?=.*[A-Z])(?=.*\\d).{8,}")) throw fault(400, "Mot de passe trop faible.");
        if (byEmail(email) != null) throw fault(409, "Cette adresse e-mail est déjà utilisée.");
        String cardNumber = str(in.get("card_number")), pin = str(in.get("pin"));
        if (!cardNumber.isEmpty()) freeCard(cardNumber);
        if (!pin.isEmpty() && !pin.matches("\\d{4}")) throw fault(400, "Le code personnel compte 4 chiffres.");
        int id = nextId++;
        Map<String, Object> acc = map("account_id", "" + id, "user_id", "U" + id, "user_key", "K" + UUID.randomUUID(),
                "email", email, "password", password, "validated", false, "active", true, "retail_id", -1, "card_number", cardNumber);
        update(acc, in);
        accounts.add(acc);
        if (!cardNumber.isEmpty() && !pin.isEmpty()) card(cardNumber).put("pin", pin);
        return accountMap(acc);
    }

    public Object login(String email, String password, String captcha) throws XmlRpcException {
        requireCaptcha(captcha);
        Map<String, Object> acc = byEmail(email);
        if (acc == null || !acc.get("password").equals(password)) throw fault(403, "Identifiant ou mot de passe incorrect.");
        if (!(Boolean) acc.get("validated")) throw fault(24, "Adresse e-mail non validée.");
        if (!str(acc.get("activation_url")).isEmpty()) throw fault(23, str(acc.get("activation_url")));
        acc.put("token", UUID.randomUUID().toString().replace("-", ""));
        if (session != null) session.put("account_id", acc.get("account_id"));
        return accountMap(acc);
    }

    public Object accountLogin(String cardNumber, String email, Map<String, Object> account) throws XmlRpcException {
        Map<String, Object> acc = byEmail(email);
        if (acc == null || !cardNumber.equals(acc.get("card_number"))) throw fault(403, "Carte et adresse e-mail ne correspondent pas.");
        return accountMap(acc);
    }

    public Object getAccountDetails(String identifier) throws XmlRpcException { return accountMap(account(identifier)); }

    public Object getProfile(String identifier) throws XmlRpcException { return accountMap(account(identifier)); }

    public Object getAccountInfo(Map<String, Object> account) throws XmlRpcException {
        Map<String, Object> acc = account(account), out = accountMap(acc);
        out.put("lists", listsOf(acc).stream().map(this::listMap).toArray());
        return out;
    }

    public Object updateCart(Map<String, Object> account, String listId) throws XmlRpcException {
        Map<String, Object> out = (Map<String, Object>) getAccountInfo(account);
        out.put("lists", new Object[]{listMap(list(account(account), listId))});
        return out;
    }

    public Object syncAccount(Map<String, Object> account) throws XmlRpcException {
        Map<String, Object> acc = account(account);
        update(acc, account);
        return accountMap(acc);
    }

    public Object updateAccountRemote(String email, String password, String field, Map<String, Object> account) throws XmlRpcException {
        Map<String, Object> acc = account(email);
        if (!acc.get("password").equals(password)) throw fault(403, "Mot de passe incorrect.");
        update(acc, field == null || field.isEmpty() ? account : map(field, account.get(field)));
        return accountMap(acc);
    }

    public Object registerUser(String value, String field, String identifier) throws XmlRpcException {
        Map<String, Object> acc = account(identifier);
        update(acc, map(editable(field), value));
        return accountMap(acc);
    }

    public Object updateProfile(String accountId, String field, String value, String returned) throws XmlRpcException {
        Map<String, Object> acc = account(map("account_id", accountId));
        update(acc, map(editable(field), value));
        return map(returned, accountMap(acc).get(returned));
    }

    public Object verifyAccount(Map<String, Object> params) throws XmlRpcException {
        Map<String, Object> acc = account(str(params.get("identifier")));
        return map("identifier", acc.get("email"), "active", acc.get("active"), "validated", acc.get("validated"));
    }

    public Object checkCaptcha(Map<String, Object> params) { return map("valid", !str(params.get("captcha_token")).isEmpty()); }

    public Object resetPassword(Map<String, Object> params) throws XmlRpcException {
        requireCaptcha(str(params.get("captcha_token")));
        Map<String, Object> acc = account(str(params.get("identifier")));
        setPassword(acc, str(params.get("password")));
        return map("identifier", acc.get("email"));
    }

    public Object changePassword(String newPassword, String email) throws XmlRpcException {
        Map<String, Object> acc = sessionAccount();
        if (!acc.get("email").equals(email)) throw fault(403, "Ce compte n'est pas celui de la session.");
        setPassword(acc, newPassword);
        return map("email", email);
    }

    /** The new address waits for its confirmation from the e-mailed link; the account keeps its own. */
    public Object changeEmail(String newEmail) throws XmlRpcException {
        Map<String, Object> acc = sessionAccount();
        checkEmailFormat(newEmail);
        if (byEmail(newEmail) != null) throw fault(409, "Cette adresse e-mail est déjà utilisée.");
        acc.put("pending_email", newEmail);
        return map("email", newEmail);
    }

    public Object deleteAccount(String lastName, String firstName, String email, String token) throws XmlRpcException {
        Map<String, Object> acc = account(email);
        if (token == null || !token.equals(acc.get("token")) || !lastName.equalsIgnoreCase(str(acc.get("last_name")))
                || !firstName.equalsIgnoreCase(str(acc.get("first_name")))) throw fault(403, "Suppression refusée.");
        accounts.remove(acc);
        lists.remove(acc.get("account_id"));
        for (Map<String, Object> s : sessions.values()) s.remove("account_id", acc.get("account_id"));
        return map("deleted", true);
    }

    // ---- loyalty cards

    public Object checkCard(String number, String birthday, String captcha) throws XmlRpcException {
        Map<String, Object> card = cards.get(number);
        if (card == null) return map("error", 21);
        if ("terminated".equals(card.get("status"))) return map("error", 22);
        if ("pending".equals(card.get("status"))) throw fault(23, str(card.get("activation_url")));
        if (find(a -> number.equals(a.get("card_number"))) != null)
            return map("error", 20, "message", "Cette carte est déjà associée à un compte.");
        Map<String, Object> out = cardMap(card);
        if (!card.get("birthday").equals(birthday)) out.put("error", 10);
        return out;
    }

    public Object lookupCard(String number) throws XmlRpcException {
        Map<String, Object> card = card(number), out = cardMap(card);
        out.put("active", "active".equals(card.get("status"))); // a card in use, whose personal code applies
        return out;
    }

    public Object getCardStatus(String userId, String userKey) throws XmlRpcException {
        Map<String, Object> acc = find(a -> a.get("user_id").equals(userId));
        if (acc == null) throw fault(404, "Compte inconnu.");
        if (!acc.get("user_key").equals(userKey)) throw fault(403, "Clé incorrecte.");
        Map<String, Object> card = cards.get(str(acc.get("card_number")));
        if (card != null) return cardMap(card);
        int retail = (Integer) acc.get("retail_id");
        return map("retail_id", retail < 0 ? "" : "" + retail);
    }

    public Object updateRemoteCard(Map<String, Object> account, Map<String, Object> card) throws XmlRpcException {
        Map<String, Object> acc = account(account);
        String number = str(card.get("card_number"));
        freeCard(number);
        acc.put("card_number", number);
        if ((Integer) acc.get("retail_id") < 0) acc.put("retail_id", intOf(cards.get(number).get("retail_id"), -1));
        return accountMap(acc);
    }

    public Object getBarcode(String number) throws XmlRpcException {
        card(number);
        try {
            BitMatrix bits = new MultiFormatWriter().encode(number, BarcodeFormat.CODE_128, 300, 80);
            BufferedImage img = new BufferedImage(bits.getWidth(), bits.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < bits.getWidth(); x++)
                for (int y = 0; y < bits.getHeight(); y++) img.setRGB(x, y, bits.get(x, y) ? 0 : 0xFFFFFF);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            return map("barcode", png.toByteArray());
        } catch (Exception e) {
            throw fault(400, "Code-barres impossible : " + e.getMessage());
        }
    }

    public Object submitCardPin(String identifier, String pin, Map<String, Object> account) throws XmlRpcException {
        Map<String, Object> card = card(str(account(identifier).get("card_number")));
        if (!str(card.get("pin")).isEmpty()) throw fault(409, "Le code personnel existe déjà.");
        if (!pin.matches("\\d{4}")) throw fault(400, "Le code personnel compte 4 chiffres.");
        card.put("pin", pin);
        card.put("remaining_pin_tries", 3);
        return map("card_locked", false);
    }

    public Object changePin(String userId, String oldPin, String newPin, Map<String, Object> account) throws XmlRpcException {
        Map<String, Object> acc = find(a -> a.get("user_id").equals(userId));
        if (acc == null) throw fault(404, "Compte inconnu.");
        Map<String, Object> card = card(str(acc.get("card_number")));
        if ((Integer) card.get("remaining_pin_tries") == 0) throw fault(423, "Carte bloquée.");
        if (!card.get("pin").equals(oldPin)) {
            int left = (Integer) card.get("remaining_pin_tries") - 1;
            card.put("remaining_pin_tries", left);
            throw left == 0 ? fault(423, "Carte bloquée.") : fault(403, "Code personnel incorrect, essais restants : " + left);
        }
        if (!newPin.matches("\\d{4}")) throw fault(400, "Le code personnel compte 4 chiffres.");
        card.put("pin", newPin);
        card.put("remaining_pin_tries", 3);
        return map("remaining_pin_tries", 3);
    }

    public Object getAccountCardInfo(Map<String, Object> params) throws XmlRpcException {
        Map<String, Object> card = find(cards.values(), c -> c.get("card_u_id").equals(params.get("card_u_id")));
        if (card == null) throw fault(404, "Carte inconnue.");
        int store = intOf(params.get("store_id"), -1);
        if (str(card.get("bonus")).isEmpty()) return new Object[0];
        return catalogues.values().stream().filter(c -> "bonus".equals(c.get("kind")) && current(c) && sells(c, store))
                .limit(1).map(this::catalogueMap).toArray();
    }

    public Object getGifts(Map<String, Object> account) throws XmlRpcException {
        int store = (Integer) account(account).get("retail_id");
        return catalogues.values().stream().filter(c -> "gift".equals(c.get("kind")) && current(c) && sells(c, store)).map(c -> {
            Map<String, Object> gift = catalogueMap(c);
            gift.put("products", products(p -> split(p.get("catalogues")).contains(c.get("id"))));
            return gift;
        }).toArray();
    }

    public Object searchTransactions(Map<String, Object> p) throws XmlRpcException {
        String cu = str(p.get("card_u_id"));
        if (find(cards.values(), c -> c.get("card_u_id").equals(cu)) == null) throw fault(404, "Carte inconnue.");
        LocalDate from = usDate(p.get("start_date")), to = usDate(p.get("end_date"));
        double min = Double.parseDouble(str(p.get("min_amount"))), max = Double.parseDouble(str(p.get("max_amount")));
        boolean caution = Boolean.TRUE.equals(p.get("caution"));
        return map("transactions", tickets.stream()
                .filter(t -> t.get("card_u_id").equals(cu) && !day(t.get("date")).isBefore(from) && !day(t.get("date")).isAfter(to))
                .filter(t -> Double.parseDouble(t.get("amount")) >= min && Double.parseDouble(t.get("amount")) <= max)
                .filter(t -> !caution || Boolean.parseBoolean(t.get("caution")))
                .sorted(Comparator.comparing((Map<String, String> t) -> day(t.get("date"))).reversed())
                .skip(intOf(p.get("offset"), 0)).limit(intOf(p.get("limit"), 100))
                .map(t -> map("id", Integer.valueOf(t.get("id")), "date", date(t.get("date")), "amount", Double.valueOf(t.get("amount")),
                        "retail_name", stores.get(Integer.valueOf(t.get("retail_id"))).get("name"), "urls", split(t.get("pages")).toArray()))
                .toArray());
    }

    public Object getBenefitStatement(String accountId) throws XmlRpcException {
        Map<String, Object> card = cards.get(str(account(map("account_id", accountId)).get("card_number")));
        String cu = card == null ? "" : str(card.get("card_u_id"));
        return map("data", benefits.stream().filter(b -> b.get("card_u_id").equals(cu)).map(b -> map("month", b.get("month"),
                "year", b.get("year"), "cu", b.get("cu"), "burn", b.get("burn"), "ri", b.get("ri"))).toArray(),
                "date_actu", today.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
    }

    // ---- stores

    public Object getRetail(String retailId) throws XmlRpcException {
        Map<String, String> st = stores.get(intOf(retailId, -1));
        if (st == null) return map("error", 1);
        if (!Boolean.parseBoolean(st.get("open"))) throw fault(410, "Ce magasin est fermé.");
        return storeMap(st);
    }

    public Object getRetailDetails(Map<String, Object> retail) throws XmlRpcException { return storeMap(store(retail)); }

    public Object getRetailSettings(Map<String, Object> retail) throws XmlRpcException {
        Map<String, String> st = store(retail);
        return map("id", Integer.valueOf(st.get("id")), "open", Boolean.parseBoolean(st.get("open")), "services", split(st.get("services")).toArray());
    }

    public Object getStores() { return map("items", stores.values().stream().map(this::storeMap).toArray()); }

    public Object searchStores(String filter) {
        return map("items", stores.values().stream().filter(st -> Stream.of("name", "city", "postal_code", "dpt_number", "dpt_name")
                .anyMatch(k -> contains(st.get(k), filter))).map(this::storeMap).toArray());
    }

    public Object getStoresNear(Number lat, Number lon, Integer distance, Integer page, Integer limit) {
        return map("items", stores.values().stream().filter(st -> km(st, lat, lon) <= distance)
                .sorted(Comparator.comparingDouble(st -> km(st, lat, lon))).skip((page - 1L) * limit).limit(limit)
                .map(this::storeMap).toArray());
    }

    public Object getStoresNearby(Number lat, Number lon, Integer distance, Integer page, Integer limit) {
        return getStoresNear(lat, lon, distance, page, limit);
    }

    public Object getStoreInfo() throws XmlRpcException { return getRetail("" + sessionAccount().get("retail_id")); }

    public Object getStorePreferences() throws XmlRpcException { return map("retail_id", sessionAccount().get("retail_id")); }

    public Object postStore(String retailId, String field, String value) throws XmlRpcException {
        Map<String, Object> acc = sessionAccount();
        store(map("id", retailId));
        update(acc, field == null || field.isEmpty() ? map("retail_id", retailId) : map("retail_id", retailId, editable(field), value));
        return accountMap(acc);
    }

    public Object getRetailField(Map<String, Object> account, String retailId, String field) throws XmlRpcException {
        return map(field, storeMap(store(map("id", retailId))).get(field));
    }

    public Object getRetailPreferences(Map<String, Object> account, String retailId, String key) throws XmlRpcException {
        Map<String, Object> out = (Map<String, Object>) getRetailField(account, retailId, key);
        out.put("favourite", account(account).get("retail_id").equals(intOf(retailId, -1)));
        return out;
    }

    public Object getParticipatingRetails(String newsId) throws XmlRpcException {
        Map<String, String> item = find(news, n -> n.get("id").equals(newsId));
        if (item == null) throw fault(404, "Actualité inconnue.");
        Map<String, Object> out = new TreeMap<>();
        for (Map<String, String> st : stores.values()) {
            if (!Boolean.parseBoolean(item.get("national")) && !split(item.get("stores")).contains(st.get("id"))) continue;
            Map<String, Object> dpt = (Map<String, Object>) out.computeIfAbsent(st.get("dpt_number"),
                    k -> map("name", st.get("dpt_name"), "retails", new ArrayList<>()));
            ((List<Object>) dpt.get("retails")).add(map("id", Integer.valueOf(st.get("id")), "name", st.get("name")));
        }
        return out;
    }

    // ---- catalogues and products

    public Object getRetailInfo(Map<String, Object> retail) {
        int store = retail == null ? -1 : intOf(retail.get("id"), -1);
        return map("catalogues_list", catalogues.values().stream()
                .filter(c -> "tract".equals(c.get("kind")) && current(c) && (store < 0 ? "all".equals(c.get("stores")) : sells(c, store)))
                .map(this::catalogueMap).toArray());
    }

    public Object getBrochure(String retailCode, Integer page, Integer limit) throws XmlRpcException {
        Map<String, String> st = find(stores.values(), s -> s.get("code").equals(retailCode));
        if (st == null) throw fault(404, "Magasin inconnu.");
        Object[] all = (Object[]) ((Map<?, ?>) getRetailInfo(storeMap(st))).get("catalogues_list");
        return map("catalogues_list", Arrays.stream(all).skip((page - 1L) * limit).limit(limit).toArray());
    }

    public Object getCatalogueUpdates() {
        return map("catalogues_list", catalogues.values().stream().filter(this::current).map(this::catalogueMap).toArray());
    }

    public Object getPromotion(Map<String, Object> account, String catalogueId) throws XmlRpcException {
        Map<String, Object> out = catalogueMap(catalogue(catalogueId));
        out.put("products", products(p -> split(p.get("catalogues")).contains(catalogueId), ids(catalogueId)));
        return out;
    }

    public Object getEtractCatalogue(String catalogueId) throws XmlRpcException { return offers(catalogue(catalogueId), true); }

    public Object getPromotionsCatalogue(String catalogueId, Integer retailId) throws XmlRpcException {
        Map<String, String> c = catalogue(catalogueId);
        return offers(c, sells(c, retailId));
    }

    public Object getCataloguePage(Integer type, Map<String, Object> retail, Object catalogue, Integer offset) {
        Set<Integer> ids = ids(catalogue instanceof Object[] ? Arrays.stream((Object[]) catalogue).map(c -> ((Map<?, ?>) c).get("id")).toArray()
                : catalogue instanceof Map ? ((Map<?, ?>) catalogue).get("id") : null);
        Set<String> aisles = products.values().stream().filter(p -> ids.isEmpty() || inCatalogues(p, ids))
                .map(p -> p.get("aisle").toLowerCase()).collect(Collectors.toSet());
        return map("categories", categories.entrySet().stream().filter(e -> aisles.contains(e.getValue().toLowerCase()))
                .map(e -> map("id", e.getKey(), "name", e.getValue())).toArray());
    }

    public Object searchProducts(Map<String, Object> idMap, Object[] retailIds, Object[] filters, Object[] options,
                                 Integer mode, String sort, Integer page, Integer limit) {
        Set<Integer> categoryIds = ids(idMap.get("category_id")), catalogueIds = ids(idMap.get("catalogue_id")), retails = ids(retailIds);
        String name = "";
        double min = -Double.MAX_VALUE, max = Double.MAX_VALUE;
        for (Object f : filters) {
            Map<?, ?> filter = (Map<?, ?>) f;
            if ("name".equals(filter.get("name"))) name = str(filter.get("value"));
            if ("price".equals(filter.get("name"))) {
                Object[] range = (Object[]) filter.get("value");
                min = Double.parseDouble(str(range[0]));
                max = Double.parseDouble(str(range[1]));
            }
        }
        final String q = name;
        final double lo = min, hi = max;
        Comparator<Map<String, String>> order = "price".equals(sort) ? Comparator.comparingDouble(this::price)
                : Comparator.comparing((Map<String, String> p) -> p.get("name"));
        return map("products", products.values().stream()
                .filter(p -> categoryIds.isEmpty() || categoryIds.contains(categoryId(p)))
                .filter(p -> split(p.get("catalogues")).stream().map(id -> catalogues.get(Integer.valueOf(id))).anyMatch(c -> (catalogueIds.isEmpty()
                        || catalogueIds.contains(Integer.valueOf(c.get("id")))) && (retails.isEmpty() || current(c) && retails.stream().anyMatch(r -> sells(c, r)))))
                .filter(p -> contains(p.get("name"), q) && price(p) >= lo && price(p) <= hi)
                .sorted(order).skip((Math.max(page, 1) - 1L) * limit).limit(limit).map(p -> productMap(p, catalogueIds)).toArray());
    }

    public Object getByCode(String code) throws XmlRpcException { return productMap(product(p -> p.get("ean").equals(code))); }

    public Object getProductByCode(String code, Integer type) throws XmlRpcException { return getByCode(code); }

    public Object getById(Integer id) throws XmlRpcException { return productMap(product(p -> p.get("id").equals("" + id))); }

    public Object getDetails(Integer id) throws XmlRpcException { return getById(id); }

    public Object search(String q) {
        return map("products", products(p -> contains(p.get("name"), q)), "items", ((Map<?, ?>) searchStores(q)).get("items"));
    }

    public Object lookup(String keywords) {
        return map("items", products(p -> contains(p.get("name"), keywords) || p.get("ean").startsWith(keywords)));
    }

    public Object searchByNames(String name, String aisle) {
        return map("products", products(p -> contains(p.get("name"), name) && (aisle.isEmpty() || p.get("aisle").equalsIgnoreCase(aisle))));
    }

    public Object getCategoryProducts(String category) { return map("products", products(p -> p.get("aisle").equalsIgnoreCase(category))); }

    public Object getProductsByCategory(String categoryIds) {
        return map("products", products(p -> split(categoryIds).contains("" + categoryId(p))));
    }

    public Object getPagedProducts(Integer catalogueId, Integer page) {
        return map("products", Arrays.stream(products(p -> split(p.get("catalogues")).contains("" + catalogueId), ids(catalogueId)))
                .skip((page - 1L) * 20).limit(20).toArray());
    }

    // ---- shopping lists

    public Object syncShoppingList(Map<String, Object> account, String name) throws XmlRpcException {
        List<Map<String, Object>> own = listsOf(account(account));
        if (name == null || name.trim().isEmpty()) throw fault(400, "Nom de liste vide.");
        Map<String, Object> list = find(own, l -> l.get("name").equals(name));
        if (list == null) {
            list = map("id", "" + nextId++, "uid", UUID.randomUUID().toString(), "name", name, "list_products", new ArrayList<>());
            own.add(list);
        }
        return map("list_libelle", name, "list_id", list.get("id"));
    }

    public Object addToShoppingList(Map<String, Object> account, String listId, Map<String, Object> product) throws XmlRpcException {
        Map<String, Object> list = list(account(account), listId);
        Map<String, String> known = find(products.values(), p -> p.get("ean").equals(product.get("ean")) || p.get("id").equals(str(product.get("id"))));
        ((List<Object>) list.get("list_products")).add(known != null ? productMap(known) : new HashMap<>(product));
        return map("list_id", listId);
    }

    public Object getAccountShoppingList(Map<String, Object> account, String listId) throws XmlRpcException {
        return listMap(list(account(account), listId));
    }

    public Object getShoppingListItems(String listId) throws XmlRpcException {
        return map("list_products", listMap(list(sessionAccount(), listId)).get("list_products"));
    }

    // ---- agenda, banners

    public Object getNews(Map<String, Object> retail) {
        int store = retail == null ? -1 : intOf(retail.get("id"), -1);
        return map("items", news.stream().filter(n -> !day(n.get("end_date")).isBefore(today)
                && (Boolean.parseBoolean(n.get("national")) || split(n.get("stores")).contains("" + store)))
                .map(n -> map("id", Integer.valueOf(n.get("id")), "label", n.get("label"), "description", n.get("description"),
                        "image_url", n.get("image_url"), "start_date", date(n.get("start_date")), "end_date", date(n.get("end_date")),
                        "date", date(n.get("date")), "national", Boolean.parseBoolean(n.get("national")))).toArray());
    }

    public Object getBanners() {
        Map<String, Object> out = map("error", 0);
        for (Map<String, String> b : banners) out.put(b.get("slot"), new HashMap<String, Object>(b));
        return out;
    }

    // ---- helpers

    private Map<String, Object> accountMap(Map<String, Object> acc) {
        Map<String, Object> out = new HashMap<>(acc);
        out.keySet().removeAll(Arrays.asList("password", "validated", "activation_url", "pending_email"));
        out.put("identifier", acc.get("email"));
        Map<String, Object> card = cards.get(str(acc.get("card_number")));
        out.put("card_number", card == null ? "" : card.get("card_number"));
        if (card != null) {
            out.put("card_u_id", card.get("card_u_id"));
            out.put("remaining_pin_tries", card.get("remaining_pin_tries"));
            out.put("card_locked", str(card.get("pin")).isEmpty()); // until a personal code is created
            out.put("balance", card.get("balance"));
            if (!str(card.get("bonus")).isEmpty()) out.put("bonus", card.get("bonus"));
        }
        return out;
    }

    private Map<String, Object> cardMap(Map<String, Object> card) {
        Map<String, Object> out = new HashMap<>();
        for (String k : CARD_KEYS) out.put(k, str(card.get(k)));
        out.put("retail_id", str(card.get("retail_id")));
        return out;
    }

    private Map<String, Object> storeMap(Map<String, String> st) {
        return map("id", Integer.valueOf(st.get("id")), "code", st.get("code"), "name", st.get("name"), "address", st.get("address"),
                "postal_code", st.get("postal_code"), "city", st.get("city"), "services", split(st.get("services")).toArray());
    }

    private Map<String, Object> catalogueMap(Map<String, String> c) {
        return map("id", Integer.valueOf(c.get("id")), "title", c.get("title"),
                "start_date", date(c.get("start_date")), "end_date", date(c.get("end_date")), "url_name", c.get("url_name"));
    }

    private Map<String, Object> productMap(Map<String, String> p) { return productMap(p, Collections.emptySet()); }

    /** The product with the period of the first of its catalogues the call asks for, else of its first one. */
    private Map<String, Object> productMap(Map<String, String> p, Set<Integer> asked) {
        Object[] pictures = split(p.get("pictures")).toArray();
        List<String> own = split(p.get("catalogues"));
        Map<String, String> c = catalogues.get(Integer.valueOf(own.stream().filter(id -> asked.contains(Integer.valueOf(id))).findFirst().orElse(own.get(0))));
        String label = euros(price(p)), mechanic = p.getOrDefault("mechanic", "");
        Map<String, Object> out = map("id", Integer.valueOf(p.get("id")), "ean", p.get("ean"), "name", p.get("name"),
                "aisle", p.get("aisle"), "categories", new Object[]{p.get("aisle").toLowerCase()}, "price", Double.valueOf(p.get("price")),
                "price_label", label, "pictures", pictures, "miniature_url", pictures.length > 0 ? pictures[0] : "",
                "image_url", pictures.length > 0 ? pictures[0] : "", "description", p.get("description"),
                "html_description", "<p>" + p.get("description") + "</p>",
                "date_from", date(c.get("start_date")), "date_to", date(c.get("end_date")),
                "mechanic_text", mechanic, "no_mechanic", mechanic.isEmpty(), "date_period", "Du " + dayMonth(c.get("start_date"))
                        + " au " + dayMonth(c.get("end_date")));
        for (String k : OFFER_TEXTS) if (p.containsKey(k)) out.put(k, p.get(k));
        for (String k : OFFER_LISTS) out.put(k, split(p.get(k)).toArray());
        if (p.containsKey("promo_price")) {
            out.put("promo_price", Double.valueOf(p.get("promo_price")));
            out.put("crossed_price", euros(Double.parseDouble(p.get("price"))));
        }
        return out;
    }

    private Map<String, Object> listMap(Map<String, Object> list) {
        Map<String, Object> out = new HashMap<>(list);
        out.put("list_products", ((List<?>) list.get("list_products")).toArray());
        return out;
    }

    private Map<String, Object> offers(Map<String, String> c, boolean available) {
        Object[] offers = available ? products(p -> split(p.get("catalogues")).contains(c.get("id")), ids(c.get("id"))) : new Object[0];
        return map("title", c.get("title"), "start_date", date(c.get("start_date")), "end_date", date(c.get("end_date")),
                "products_list", offers, "categories_list", Arrays.stream(offers).map(o -> ((Map<?, ?>) o).get("aisle")).distinct().toArray());
    }

    private Object[] products(Predicate<Map<String, String>> test) { return products(test, Collections.emptySet()); }

    private Object[] products(Predicate<Map<String, String>> test, Set<Integer> asked) {
        return products.values().stream().filter(test).map(p -> productMap(p, asked)).toArray();
    }

    private Map<String, String> product(Predicate<Map<String, String>> test) throws XmlRpcException {
        Map<String, String> p = find(products.values(), test);
        if (p == null) throw fault(404, "Produit introuvable.");
        return p;
    }

    private Map<String, String> catalogue(String id) throws XmlRpcException {
        Map<String, String> c = catalogues.get(intOf(id, -1));
        if (c == null) throw fault(404, "Catalogue inconnu.");
        return c;
    }

    private Map<String, String> store(Map<String, Object> retail) throws XmlRpcException {
        Map<String, String> st = retail == null ? null : stores.get(intOf(retail.get("id"), -1));
        if (st == null) throw fault(404, "Magasin inconnu.");
        return st;
    }

    private Map<String, Object> card(String number) throws XmlRpcException {
        Map<String, Object> card = cards.get(number);
        if (card == null) throw fault(404, "Carte inconnue.");
        return card;
    }

    /** A card that exists, is in use and is attached to no account yet. */
    private void freeCard(String number) throws XmlRpcException {
        Map<String, Object> card = card(number);
        if (!"active".equals(card.get("status"))) throw fault(403, "Cette carte n'est pas active.");
        if (find(a -> number.equals(a.get("card_number"))) != null) throw fault(409, "Cette carte est déjà associée à un compte.");
    }

    private Map<String, Object> account(String email) throws XmlRpcException {
        Map<String, Object> acc = byEmail(email);
        if (acc == null) throw fault(404, "Compte inconnu.");
        return acc;
    }

    /** The account a map names by "account_id", else by "identifier" or "email". */
    private Map<String, Object> account(Map<String, Object> m) throws XmlRpcException {
        String id = m == null ? "" : str(m.get("account_id"));
        if (!id.isEmpty()) {
            Map<String, Object> acc = find(a -> a.get("account_id").equals(id));
            if (acc == null) throw fault(404, "Compte inconnu.");
            return acc;
        }
        return account(m == null ? "" : str(m.get("identifier")).isEmpty() ? str(m.get("email")) : str(m.get("identifier")));
    }

    private Map<String, Object> sessionAccount() throws XmlRpcException {
        Map<String, Object> acc = session == null ? null : find(a -> a.get("account_id").equals(session.get("account_id")));
        if (acc == null) throw fault(401, "Aucun compte connecté dans cette session.");
        return acc;
    }

    private Map<String, Object> byEmail(String email) { return find(a -> str(a.get("email")).equalsIgnoreCase(str(email))); }

    private Map<String, Object> find(Predicate<Map<String, Object>> test) { return find(accounts, test); }

    private static <T> T find(Iterable<T> items, Predicate<T> test) {
        for (T item : items) if (test.test(item)) return item;
        return null;
    }

    private List<Map<String, Object>> listsOf(Map<String, Object> acc) {
        return lists.computeIfAbsent(acc.get("account_id"), k -> new ArrayList<>());
    }

    private Map<String, Object> list(Map<String, Object> acc, String listId) throws XmlRpcException {
        Map<String, Object> list = find(listsOf(acc), l -> l.get("id").equals(listId));
        if (list == null) throw fault(404, "Liste inconnue.");
        return list;
    }

    private static void update(Map<String, Object> acc, Map<String, Object> in) {
        for (String k : EDITABLE) {
            if (in.get(k) != null) acc.put(k, k.equals("retail_id") ? intOf(in.get(k), -1) : in.get(k));
        }
    }

    private static void setPassword(Map<String, Object> acc, String password) throws XmlRpcException {
        if (!password.matches("(?=.*[a-z])(?=.*[A-Z])(?=.*\\d).{8,}")) throw fault(400, "Mot de passe trop faible.");
        acc.put("password", password);
    }

    private static String editable(String field) throws XmlRpcException {
        if (!EDITABLE.contains(field)) throw fault(400, "Champ non modifiable : " + field);
        return field;
    }

    /** The captcha page's token: the real back end has it verified; here it must at least be there. */
    private static void requireCaptcha(String token) throws XmlRpcException {
        if (token == null || token.trim().isEmpty()) throw fault(403, "Captcha invalide, merci de réessayer.");
    }

    private static void checkEmailFormat(String email) throws XmlRpcException {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fault(400, "Adresse e-mail invalide.");
    }

    private boolean current(Map<String, String> c) {
        return !today.isBefore(day(c.get("start_date"))) && !today.isAfter(day(c.get("end_date")));
    }

    private static boolean sells(Map<String, String> c, int store) {
        return "all".equals(c.get("stores")) || split(c.get("stores")).contains("" + store);
    }

    private boolean inCatalogues(Map<String, String> p, Set<Integer> ids) {
        return split(p.get("catalogues")).stream().anyMatch(id -> ids.contains(Integer.valueOf(id)));
    }

    private Integer categoryId(Map<String, String> p) {
        return categories.entrySet().stream().filter(e -> e.getValue().equalsIgnoreCase(p.get("aisle"))).map(Map.Entry::getKey).findFirst().orElse(-1);
    }

    private double price(Map<String, String> p) { return Double.parseDouble(p.getOrDefault("promo_price", p.get("price"))); }

    private static String euros(double value) { return String.format(Locale.FRANCE, "%.2f €", value); }

    private static double km(Map<String, String> st, Number lat, Number lon) {
        double la1 = Math.toRadians(lat.doubleValue()), la2 = Math.toRadians(Double.parseDouble(st.get("lat")));
        double dLa = la2 - la1, dLo = Math.toRadians(Double.parseDouble(st.get("lon")) - lon.doubleValue());
        double a = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
        return Math.round(12742 * Math.asin(Math.sqrt(a)) * 10) / 10.0;
    }

    /** Ids sent as an Integer, a numeric String or an array of them; "" or null = no filter. */
    private static Set<Integer> ids(Object value) {
        Set<Integer> out = new LinkedHashSet<>();
        for (Object v : value instanceof Object[] ? (Object[]) value : new Object[]{value}) {
            if (intOf(v, -1) >= 0) out.add(intOf(v, -1));
        }
        return out;
    }

    private static int intOf(Object value, int def) {
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return Integer.parseInt(str(value).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = str(a).split("\\."), y = str(b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = intOf(i < x.length ? x[i] : "0", 0) - intOf(i < y.length ? y[i] : "0", 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private LocalDate day(String v) {
        if (v.startsWith("today")) return today.plusDays(v.length() > 5 ? Integer.parseInt(v.substring(5).replace("+", "")) : 0);
        return LocalDate.parse(v);
    }

    private String dayMonth(String v) { return day(v).format(DateTimeFormatter.ofPattern("dd/MM")); }

    private Date date(String v) { return Date.from(day(v).atStartOfDay(ZoneId.systemDefault()).toInstant()); }

    private static LocalDate usDate(Object v) throws XmlRpcException {
        try {
            return LocalDate.parse(str(v), DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        } catch (Exception e) {
            throw fault(400, "Date invalide : " + v);
        }
    }

    private static boolean contains(String text, String part) {
        return part == null || text.toLowerCase(Locale.FRANCE).contains(part.toLowerCase(Locale.FRANCE));
    }

    private static List<String> split(String v) {
        List<String> out = new ArrayList<>();
        for (String s : str(v).split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    static String str(Object v) { return v == null ? "" : v.toString(); }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    static XmlRpcException fault(int code, String message) { return new XmlRpcException(code, message); }
}
