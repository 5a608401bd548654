/*
 * Shows ConfirmDialog on a Robolectric activity and checks which views are hidden and which
 * listener method each button calls. The third constructor label is taken as the negative button
 * and the fourth as the positive.
 */
package r2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.magasinsu.app.R;
import v2.DialogListener;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConfirmDialogTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);
    /**
     * Records listener calls in order, so a single string comparison checks both which methods ran
     * and in what order.
     */
    private final StringBuilder calls = new StringBuilder();

    private final DialogListener two = new DialogListener() {
        @Override
        public void onCancel() {
            calls.append("cancel ");
        }

        @Override
        public void onPositive() {
            calls.append("positive ");
        }
    };

    @Test
    public void thirdLabelCancelsFourthConfirmsAndEachCloses() {
        ConfirmDialog dialog = new ConfirmDialog("", "Message", "Annuler", "Continuer", activity, two);
        // With an empty title and no neutral label, the title and the neutral button are expected
        // to be gone.
        dialog.show();
        assertEquals(View.GONE, dialog.findViewById(R.id.dialogTitle).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.btnDialogNeutral).getVisibility());
        // A negative click is expected to call onCancel and close the dialog.
        dialog.findViewById(R.id.btnDialogNegative).performClick();
        assertFalse(dialog.isShowing());

        // A fresh dialog, since the first is dismissed; the shared record then holds both calls.
        ConfirmDialog again = new ConfirmDialog("", "Message", "Annuler", "Continuer", activity, two);
        again.show();
        again.findViewById(R.id.btnDialogPositive).performClick();
        assertFalse(again.isShowing());
        assertEquals("cancel positive ", calls.toString());
    }

    @Test
    public void emptyNegativeLabelHidesThatButton() {
        ConfirmDialog dialog = new ConfirmDialog("", "Message", "", "OK", activity, two);
        // Checked without calling show, so the button visibility is expected to be set as soon as
        // the dialog is built.
        assertEquals(View.GONE, dialog.findViewById(R.id.btnDialogNegative).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnDialogPositive).getVisibility());
    }
}
