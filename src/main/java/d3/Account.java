/*
 * Wraps the account's server fields in an ExtraMap. Each getter reads one key, with a default
 * where the server may leave it out, and each setter puts the value back under the same key.
 * Children are kept as an array under "children", which the child methods replace rather than
 * edit. The loyalty card may sit under "card" either as a RemoteCard or as a plain map from the
 * server. Most booleans read false when missing.
 */
package d3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import fr.magasinsu.app.R;
import model.RemoteCard;
import o4.ExtraMap;

/** The signed-in account (or the one being registered), as the server sends it. */
public class Account extends ExtraMap {

    private static final long serialVersionUID = 1L;

    public Account() {
        super();
    }

    public Account(Map<String, ?> map) {
        super(map);
    }

    public boolean isActive() {
        // A missing "active" counts as inactive.
        return getBoolean("active", false);
    }

    /** The login sent as "identifier": the account's own, else its email. */
    public String getIdentifier() {
        // With neither key set, it returns whatever getEmail gives.
        return getString("identifier", getEmail());
    }

    public String getAccountId() {
        return getString("account_id");
    }

    public String getUserId() {
        return getString("user_id");
    }

    public String getUserKey() {
        return getString("user_key");
    }

    public String getToken() {
        return getString("token");
    }

    public String getEmail() {
        return getString("email");
    }

    public void setEmail(String email) {
        put("email", email);
    }

    public void setPassword(String password) {
        put("password", password);
    }

    /** The civility code (M, Mme, Mlle). */
    public String getCivility() {
        return getString("civility");
    }

    /** The civility as shown in the greeting; "" when none. */
    public String getCivility(Context context) {
        // Defaults to "" so the comparisons below never see null. A stored "MME" matches the label
        // "Mme" ignoring case and comes back spelled as the label. The first matching label wins,
        // and an unmatched code is returned as stored.
        String civility = getString("civility", "");
        int[] labels = {R.string.labelM, R.string.labelMme, R.string.labelMlle};
        for (int label : labels) {
            if (civility.equalsIgnoreCase(context.getString(label))) {
                return context.getString(label);
            }
        }
        return civility;
    }

    public void setCivility(String civility) {
        put("civility", civility);
    }

    public String getFirstName() {
        // First and last names default to "", so unlike most fields here they never come back
        // null.
        return getString("first_name", "");
    }

    public void setFirstName(String firstName) {
        put("first_name", firstName);
    }

    public String getLastName() {
        return getString("last_name", "");
    }

    public void setLastName(String lastName) {
        put("last_name", lastName);
    }

    public void setBirthday(String birthday) {
        put("birthday", birthday);
    }

    public String getAddress() {
        return getString("address");
    }

    public void setAddress(String address) {
        put("address", address);
    }

    public String getPostalCode() {
        return getString("postal_code");
    }

    public void setPostalCode(String postalCode) {
        put("postal_code", postalCode);
    }

    public String getCity() {
        return getString("city");
    }

    public void setCity(String city) {
        put("city", city);
    }

    public String getCountry() {
        return getString("country");
    }

    public void setCountry(String country) {
        put("country", country);
    }

    public String getPhone() {
        return getString("phone");
    }

    public void setPhone(String phone) {
        put("phone", phone);
    }

    public String getMobilePhone() {
        return getString("mobile_phone");
    }

    public void setMobilePhone(String mobilePhone) {
        put("mobile_phone", mobilePhone);
    }

    public String getDwelling() {
        return getString("dwelling");
    }

    public void setDwelling(String dwelling) {
        put("dwelling", dwelling);
    }

    public String getMaritalSituation() {
        return getString("marital_situation");
    }

    public void setMaritalSituation(String maritalSituation) {
        put("marital_situation", maritalSituation);
    }

    public String getProfession() {
        return getString("profession");
    }

    public void setProfession(String profession) {
        put("profession", profession);
    }

    /** SMS opt-in. */
    public boolean getOptIn() {
        // Missing opt-in keys read as false.
        return getBoolean("opt_in", false);
    }

    public void setOptIn(boolean optIn) {
        put("opt_in", optIn);
    }

    public void setEmailOptIn(boolean optIn) {
        put("email_opt_in", optIn);
    }

    public void setMarketingOptIn(boolean optIn) {
        put("marketing_opt_in", optIn);
    }

    public void setCommercialOptIn(boolean optIn) {
        put("commercial_opt_in", optIn);
    }

    public boolean isCourseNewsletter() {
        return getBoolean("course_newsletter", false);
    }

    public void setCourseNewsletter(boolean subscribed) {
        put("course_newsletter", subscribed);
    }

    public boolean isStoreNewsletter() {
        return getBoolean("store_newsletter", false);
    }

    public void setStoreNewsletter(boolean subscribed) {
        put("store_newsletter", subscribed);
    }

    /** The children (Baby maps), or null when none were ever given. */
    public Object[] getChildren() {
        return getArray("children");
    }

    public int getChildCount() {
        Object[] children = getChildren();
        // No array at all counts as zero children.
        return children == null ? 0 : children.length;
    }

    // Each change puts a new array, so a copy of the account keeps its own children.
    public void addChild(Baby baby) {
        Object[] children = getChildren();
        // With two children the copy has length 3 and the baby goes to index 2. With none, a
        // one-slot array is made.
        children = children == null ? new Object[1] : Arrays.copyOf(children, children.length + 1);
        children[children.length - 1] = baby;
        put("children", children);
    }

    public void removeLastChild() {
        Object[] children = getChildren();
        // There is nothing to remove when there are no children. Removing the only child leaves an
        // empty array, not null.
        if (children != null && children.length > 0) {
            put("children", Arrays.copyOf(children, children.length - 1));
        }
    }

    public void updateChild(int position, Baby baby) {
        // Needs a children array with position inside it, or it throws. The clone leaves the array
        // held by other copies unchanged.
        Object[] children = getChildren().clone();
        children[position] = baby;
        put("children", children);
    }

    public void clearChildren() {
        // Puts an empty array rather than null, so getChildCount gives 0 and hasChildrenInfo finds
        // nothing missing.
        put("children", new Object[0]);
    }

    /** True when every child has a gender, a name and a birthday (so also when there are none). */
    @SuppressWarnings("unchecked")
    public boolean hasChildrenInfo() {
        Object[] children = getChildren();
        if (children == null) {
            // With no children array there is nothing to check, so the check passes.
            return true;
        }
        for (Object child : children) {
            // Each entry is read through a Baby built on it, so every entry must be a map.
            Baby baby = new Baby((Map<String, ?>) child);
            // getGender gives "" when the gender is missing, while name and birthday may be null,
            // hence the different checks.
            if (baby.getGender().isEmpty() || isEmpty(baby.getName()) || isEmpty(baby.getBirthday())) {
                return false;
            }
        }
        return true;
    }

    /** The favourite store's id, -1 when none. */
    public int getRetailId() {
        return getInt("retail_id", -1);
    }

    public void setRetailId(int retailId) {
        put("retail_id", retailId);
    }

    /** True when the account carries a loyalty card number. */
    public boolean hasRemoteCard() {
        // Both null and "" count as no card.
        return !isEmpty(getCardNumber());
    }

    public void setRemoteCard(RemoteCard card) {
        put("card", card);
    }

    /** The attached loyalty card, or null. */
    @SuppressWarnings("unchecked")
    public RemoteCard getCard() {
        Object card = get("card");
        if (card instanceof RemoteCard) {
            return (RemoteCard) card;
        }
        // A card from the server arrives as a map and is wrapped anew on each call. Anything else
        // gives null.
        return card instanceof Map ? new RemoteCard((Map<String, ?>) card) : null;
    }

    /** The card number: "" for an account without card, null when the server gave none. */
    public String getCardNumber() {
        return getString("card_number");
    }

    public void setCardNumber(String cardNumber) {
        put("card_number", cardNumber);
    }

    public String getCardUid() {
        return getString("card_u_id");
    }

    public Bitmap getBarcodeBitmap() {
        byte[] barcode = getBytes("barcode");
        // Decoded on every call. BitmapFactory also gives null when the bytes are not an image.
        return barcode == null ? null : BitmapFactory.decodeByteArray(barcode, 0, barcode.length);
    }

    /** A locked card waits for its PIN code. */
    public boolean needsPinCode() {
        // A missing "card_locked" means not locked, so no PIN is asked for.
        return getBoolean("card_locked", false);
    }

    public void setCardLocked(boolean locked) {
        put("card_locked", locked);
    }

    /** PIN tries left; 3 (no warning) when the server gave none. */
    public int getRemainingPinTries() {
        return getInt("remaining_pin_tries", 3);
    }

    /** The points balance as a plain decimal, "0" when none. */
    public String getBalance() {
        return getString("balance", "0");
    }

    /** The card bonus, null when the account has none. */
    public String getBonus() {
        return getString("bonus");
    }

    /** The bonus as shown in the headers: an amount in euros, "" when none. */
    public CharSequence getBonusText() {
        String bonus = getBonus();
        if (bonus == null) {
            // No bonus shows nothing.
            return "";
        }
        try {
            // The text is trimmed and its comma turned into a point before parsing, so " 3,2 "
            // becomes "3,20 €" with the French decimal comma.
            return String.format(Locale.FRANCE, "%.2f €", Double.parseDouble(bonus.trim().replace(',', '.')));
        } catch (NumberFormatException e) {
            // A bonus that is not a number is shown as the server sent it.
            return bonus;
        }
    }

    public boolean isDemat() {
        return getBoolean("demat", false);
    }

    public void setDemat(boolean demat) {
        put("demat", demat);
    }

    public boolean isDematClient() {
        return getBoolean("demat_client", false);
    }

    public void setDematClient(boolean dematClient) {
        put("demat_client", dematClient);
    }

    public boolean isDematMail() {
        return getBoolean("demat_mail", false);
    }

    public void setDematMail(boolean dematMail) {
        put("demat_mail", dematMail);
    }

    public void setSessionExpired(boolean expired) {
        put("session_expired", expired);
    }

    private static boolean isEmpty(String value) {
        // Null and "" are treated alike by the card and children checks.
        return value == null || value.isEmpty();
    }
}
