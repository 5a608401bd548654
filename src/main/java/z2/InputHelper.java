/*
 * Formats a date field while the user types: each edit is cut down to its digits, at most eight,
 * and rewritten with slashes after the day and the month. One TextWatcher does the work, and a
 * re-entry flag keeps its own rewrite from being handled as a new edit.
 */
package z2;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/** Typing aids for form fields. */
public final class InputHelper {

    private InputHelper() {
    }

    /** Keeps the field in the dd/MM/yyyy form: digits only, the slashes put in as one types. */
    public static void applyDateMask(Activity activity, final EditText field) {
        field.addTextChangedListener(new TextWatcher() {
            // True only while afterTextChanged rewrites the text itself; s.replace fires the
            // watcher again, and this flag makes that nested call return at once.
            private boolean editing;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (editing) {
                    return;
                }
                String digits = s.toString().replaceAll("[^0-9]", "");
                if (digits.length() > 8) {
                    digits = digits.substring(0, 8);
                }
                // Example: typing "1203202499" keeps the digits "12032024" after the cut, which
                // the loop turns into "12/03/2024".
                StringBuilder masked = new StringBuilder();
                for (int i = 0; i < digits.length(); i++) {
                    if (i == 2 || i == 4) {
                        masked.append('/');
                    }
                    masked.append(digits.charAt(i));
                }
                // The text is rewritten only when it differs, so a value already in form causes no
                // change and no further callback.
                if (!masked.toString().equals(s.toString())) {
                    editing = true;
                    s.replace(0, s.length(), masked);
                    editing = false;
                }
            }
        });
    }
}
