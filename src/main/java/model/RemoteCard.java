/*
 * Reads a card-and-holder struct. The card number and personal fields come back as text and are
 * null when absent, except the email and store id, which fall back to "". The barcode arrives as
 * raw bytes and is decoded into a new Bitmap on each call.
 */
package model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Map;

import o4.ExtraMap;

/** A loyalty card and its holder, as the card check and the sign-in send them. */
public class RemoteCard extends ExtraMap {

    private static final long serialVersionUID = 1L;

    public RemoteCard(Map<String, ?> map) {
        super(map);
    }

    public String getCardNumber() {
        return getString("card_number");
    }

    /** The holder's email, "" when the card has none. */
    public String getEmail() {
        return getString("email", "");
    }

    /** The card's store id, "" when none. */
    public String getRetailId() {
        return getString("retail_id", "");
    }

    public String getCivility() {
        return getString("civility");
    }

    public String getFirstName() {
        return getString("first_name");
    }

    public String getLastName() {
        return getString("last_name");
    }

    public String getBirthday() {
        return getString("birthday");
    }

    public String getAddress() {
        return getString("address");
    }

    public String getPostalCode() {
        return getString("postal_code");
    }

    public String getCity() {
        return getString("city");
    }

    public String getCountry() {
        return getString("country");
    }

    /** The card's barcode picture, or null when the card carries none. */
    public Bitmap getBarcodeImage() {
        // decodeByteArray also returns null for bytes it cannot decode, so null can mean
        // unreadable data as well as no barcode; a barcode sent as text also reads as null.
        byte[] barcode = getBytes("barcode");
        return barcode == null ? null : BitmapFactory.decodeByteArray(barcode, 0, barcode.length);
    }
}
