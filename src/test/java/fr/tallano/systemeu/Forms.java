/*
 * Static helpers that drive Robolectric-hosted screens as a user would: tapping views, filling the
 * EditText inside custom rows, choosing list items and dates, and answering the app's dialogs.
 * Most taps go through after, which notes the latest dialog, runs the action and then waits until
 * an Intent is started or a different dialog becomes the latest one. That is why tap and choose
 * return whatever the tap opened. The captcha helpers reach the WebView's registered JavaScript
 * interface by reflection, and hits counts events logged through FirebaseAnalytics.
 */
package fr.tallano.systemeu;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Method;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.component_custom.*;

import org.robolectric.shadows.ShadowDialog;

/** What a user does on the sign-up and account forms. */
final class Forms {

    /** Runs the action, then the looper until a screen starts (Intent) or a new Dialog shows. */
    static Object after(AppTestBase test, Runnable action) {
        // A dialog counts as new only if it is a different object from this one, so showing the
        // same dialog again is not detected.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        Object[] seen = {null};
        // seen[0] keeps the first Intent found so later polls cannot overwrite it, and the dialog
        // branch is tried only while no Intent has been seen.
        test.waitUntil(() -> (seen[0] = seen[0] != null ? seen[0] : test.nextStarted()) != null
                || ShadowDialog.getLatestDialog() != before && (seen[0] = ShadowDialog.getLatestDialog()) != null);
        return seen[0];
    }

    static Object tap(AppTestBase test, View view) {
        return after(test, view::performClick);
    }

    static void choose(AppTestBase test, View field, int item) {
        // The tap must open an AlertDialog or the cast throws, and item is a zero-based position
        // in its list.
        shadowOf((AlertDialog) tap(test, field)).clickOnItem(item);
    }

    static EditText field(Activity screen, int id) {
        return field(screen.getWindow().getDecorView(), id);
    }

    static EditText field(View root, int id) {
        View row = root.findViewById(id);
        // Any row that is not an EditFieldCustom is cast to EditTextFieldCheckedCustom, so another
        // view type throws ClassCastException and an unknown id throws NullPointerException.
        return row instanceof EditFieldCustom ? ((EditFieldCustom) row).getEditText() : ((EditTextFieldCheckedCustom) row).getEditText();
    }

    static String text(Activity screen, int id) {
        return field(screen, id).getText().toString();
    }

    /** The title of a list row (ListBtnImageCustom, ListBtnCheckBoxCustom). */
    static String title(Activity screen, int id) {
        return ((TextView) screen.findViewById(id).findViewById(R.id.TextViewTitle)).getText().toString();
    }

    static boolean enabled(Activity screen, int id) {
        return screen.findViewById(id).isEnabled();
    }

    static void type(Activity screen, int id, String text) {
        field(screen, id).setText(text);
    }

    /** The captcha page hands its token to the screen's bridge. */
    static void captcha(Activity screen) throws Exception {
        captcha((WebView) ((ViewGroup) screen.findViewById(R.id.layoutWebView)).getChildAt(0));
    }

    static void captcha(WebView page) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("CaptchaInterface");
        Method callback = bridge.getClass().getMethod("onCaptchaTokenRetrieved", String.class);
        // Invoking a public method through a class from another package that is not public throws
        // IllegalAccessException unless access is forced.
        callback.setAccessible(true);
        callback.invoke(bridge, "jeton-captcha");
    }

    static void pickDate(View opener, int year, int month, int day) {
        opener.performClick();
        // The picker is read straight after the click, with no looper run, so the click must show
        // it synchronously.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based as in DatePicker, so 4 means May.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(Object dialog) {
        return ((TextView) ((Dialog) dialog).findViewById(R.id.dialogMessage)).getText().toString();
    }

    static void answer(Object dialog, boolean positive) {
        ((Dialog) dialog).findViewById(positive ? R.id.btnDialogPositive : R.id.btnDialogNegative).performClick();
    }

    /** Analytics hits so far naming a screen or tap that contains the text. */
    static long hits(String text) {
        // Concatenating the two params turns a missing one into the text "null", and a match may
        // span both values.
        return FirebaseAnalytics.getInstance(null).getLoggedEvents().stream()
                .filter(e -> (e.params.getString("page") + e.params.getString("click")).contains(text)).count();
    }
}
