/*
 * Static checks for sign-up and profile fields. The date checks rely on AppUtils.parseDate's
 * strict dd/MM/yyyy parsing, so a malformed or nonexistent date is incomplete and never adult.
 */
package z2;

import java.util.Calendar;
import java.util.Date;

/** Postal-code and birth-date checks of the sign-up and profile forms. */
public final class FormValidator {

    private FormValidator() {
    }

    /** Four or five digits (four: a French code typed without its leading zero). */
    public static boolean isValidPostalCode(String postalCode) {
        // Digits only, so spaces or letters fail; null is invalid.
        return postalCode != null && postalCode.matches("[0-9]{4,5}");
    }

    /** For France (or no country given) a four-digit code gets its leading zero back. */
    public static String correctPostalCode(String country, String postalCode) {
        // The country is trimmed and compared ignoring case, so " france " counts as France, and
        // so do null and blank.
        boolean france = country == null || country.trim().isEmpty() || country.trim().equalsIgnoreCase("France");
        // "1000" becomes "01000". Five-digit codes and other countries' codes come back unchanged.
        if (france && postalCode != null && postalCode.matches("[0-9]{4}")) {
            return "0" + postalCode;
        }
        return postalCode;
    }

    /** A whole date written dd/MM/yyyy that exists in the calendar. */
    public static boolean isCompleteDate(String date) {
        return AppUtils.parseDate(date) != null;
    }

    /** Born 18 years ago or more (dd/MM/yyyy); false for an unreadable date. */
    public static boolean isAdult(String birthday) {
        Date date = AppUtils.parseDate(birthday);
        if (date == null) {
            return false;
        }
        // Adds 18 years to the birth date: someone born on 15/06/2006 is adult from 15/06/2024 at
        // midnight. The check is "not after now", so the birthday itself already counts.
        Calendar adultFrom = Calendar.getInstance();
        adultFrom.setTime(date);
        adultFrom.add(Calendar.YEAR, 18);
        return !adultFrom.after(Calendar.getInstance());
    }
}
