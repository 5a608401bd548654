/*
 * Stateless static helpers; callers hand in the Context or Activity each one needs.
 */
package z2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Patterns;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Network, version, keyboard, date and input-format helpers. */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * Without a connectivity service or an active network, the result is false; a network that
     * exists but is not connected is also false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Returns an empty string if the app's own package cannot be found.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Scales by the screen density and rounds: at a density of 2.625, 10 dp becomes 26.25 and
     * rounds to 26 px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isValidEmail(String email) {
        // Uses Android's built-in email pattern; null is invalid.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** The rule of TextMandatoryFieldSecurity: 8 characters or more, an upper-case letter, a lower-case letter and a digit. */
    public static boolean isValidPassword(String password) {
        // Each class is tested with a separate regex over the whole string: "Abcdefg1" passes,
        // "abcdefg1" has no upper-case letter and fails.
        return password != null && password.length() >= 8 && password.matches(".*[A-Z].*")
                && password.matches(".*[a-z].*") && password.matches(".*[0-9].*");
    }

    /** A French number: 0 and nine digits, or +33 and nine digits; spaces, dots and dashes allowed. */
    public static boolean isValidPhone(String phone) {
        // Separators are removed before matching: "06.12 34-56 78" becomes "0612345678" and
        // passes. After 0 or +33, the first digit must be 1 to 9.
        return phone != null && phone.replaceAll("[ .\\-]", "").matches("(0|\\+33)[1-9][0-9]{8}");
    }

    /** A French mobile number: 06 or 07 (or +33 6 / +33 7) and eight digits. */
    public static boolean isValidMobile(String mobile) {
        // The same stripping as isValidPhone, but the first digit after the prefix must be 6 or 7.
        return mobile != null && mobile.replaceAll("[ .\\-]", "").matches("(0|\\+33)[67][0-9]{8}");
    }

    /**
     * The token identifies the window whose keyboard should close, usually the focused view's
     * getWindowToken().
     */
    public static void hideKeyboard(Activity activity, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    public static void showKeyboard(Activity activity, EditText field) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a request that the system may decline, for instance when the field has
        // no focus.
        imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
    }

    /** A date written dd/MM/yyyy (two, two and four digits), or null when it is not a real date. */
    public static Date parseDate(String text) {
        // The regex rejects other shapes such as "1/2/2024" before any parsing.
        if (text == null || !text.matches("[0-9]{2}/[0-9]{2}/[0-9]{4}")) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
        // Strict parsing makes "31/02/2024" return null instead of rolling over into March; the
        // ParsePosition form returns null on failure rather than throwing.
        format.setLenient(false);
        return format.parse(text, new ParsePosition(0));
    }

    /**
     * A new formatter on each call, so concurrent callers share no SimpleDateFormat state.
     */
    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.FRANCE).format(date);
    }

    /** The card number in groups of four digits: "8939123456789" → "8939 1234 5678 9". */
    public static CharSequence formatCardNumber(String number) {
        if (number == null) {
            return "";
        }
        // The lookahead adds a space only where another character follows, so "12345678" becomes
        // "1234 5678" with no trailing space.
        return number.replaceAll("(.{4})(?=.)", "$1 ");
    }
}
