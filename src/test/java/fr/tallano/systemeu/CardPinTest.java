/*
 * Drives the card PIN screens under Robolectric against the server the base class runs, covering
 * both the first creation of a code from the main screen's popup and a later change from the
 * current code. Each flow is walked one screen at a time. A helper waits for the intent the
 * previous screen launched, the test starts that screen from it, types a code into its
 * PinEntryView and accepts the dialog that follows. Server refusals are checked by their dialog
 * message, and needsPinCode and getRemainingPinTries are read back to prove what the server
 * stored.
 */
package fr.tallano.systemeu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.activity.ConfirmCodePINActivity;
import fr.tallano.systemeu.activity.EditCodePIN2Activity;
import fr.tallano.systemeu.activity.EditCodePIN3Activity;
import fr.tallano.systemeu.activity.EditCodePIN4Activity;
import fr.tallano.systemeu.activity.EditCodePINActivity;
import fr.tallano.systemeu.activity.LastStepCodePINActivity;
import fr.tallano.systemeu.activity.MainActivity;
import fr.tallano.systemeu.activity.NewCodePINActivity;
import fr.tallano.systemeu.component_custom.PinEntryView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Creating the card PIN (from the main screen's popup) and changing it (from the card page). */
public class CardPinTest extends AppTestBase {
    /**
     * Used only in the creation test, because this account's card starts without a code; that test
     * asserts needsPinCode before anything else.
     */
    private static final String LEA = "lea.girard@example.com";

    /** The next screen started (the main screen's system permission request is let by). */
    private Intent started(Class<? extends Activity> screen) {
        // The poll ends when the queued intent names a component. A component-less intent, the
        // permission request, is consumed inside the condition by nextStarted(), so the next poll
        // looks at the intent behind it.
        waitUntil(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && (next.getComponent() != null || nextStarted() == null);
        });
        Intent next = nextStarted();
        // Fails with both class names when the flow branched to a different screen than expected.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * No button is pressed after typing, so the tests rely on a full code alone moving each screen
     * to its next step.
     */
    private static void enter(Activity screen, String pin) {
        ((PinEntryView) screen.findViewById(R.id.pinEntry)).setText(pin);
    }

    /**
     * Accepts whichever dialog is newest, which is how both the confirmation and a refusal message
     * are dismissed.
     */
    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
    }

    /**
     * INVISIBLE and GONE both count as hidden here.
     */
    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The PIN creation popup, if the main screen shows one. */
    private static Dialog pinPopup() {
        // Matches the popup by its message text instead of taking the latest dialog, because other
        // dialogs can be shown on the main screen; returns null when none of them is still
        // showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(R.id.dialogMessage);
            if (d.isShowing() && message != null && message.getText().toString().equals("Créez votre code PIN")) return d;
        }
        return null;
    }

    /** A refused PIN request shows the server's message, with the loader gone. */
    private void refusedWith(Activity screen, String message) {
        // The server replies asynchronously, so this polls until the newest dialog is up and
        // carries exactly the expected text.
        waitUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage)).getText().toString()));
        // A loader added to the content frame would make a second child; one child means only the
        // screen's own layout is left.
        assertEquals(1, ((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void aCardWithoutPinGetsThePopupAndItsNewPinUnlocksIt() {
        logIn(LEA);
        assertTrue(app.account.needsPinCode());
        start(MainActivity.class);
        waitUntil(() -> pinPopup() != null);
        pinPopup().findViewById(R.id.btnDialogPositive).performClick();

        // The chosen code travels forward in the intent that started() returns, so the
        // confirmation screen compares the second entry against it.
        enter(start(NewCodePINActivity.class, started(NewCodePINActivity.class)), "4321");
        ConfirmCodePINActivity confirmation = start(ConfirmCodePINActivity.class, started(ConfirmCodePINActivity.class));
        enter(confirmation, "4321");
        confirm();
        LastStepCodePINActivity last = start(LastStepCodePINActivity.class, started(LastStepCodePINActivity.class));
        // The account is already updated locally by the time the last step screen appears.
        assertFalse(app.account.needsPinCode());
        last.findViewById(R.id.BtnOk).performClick();
        started(MainActivity.class);

        // The server keeps the code: signing in again gives an unlocked card.
        logIn(LEA);
        assertFalse(app.account.needsPinCode());
    }

    @Test
    public void pinCreationIsOfferedOnlyWhenNeededAndChecksBothEntries() {
        // MARIE already has a code, so a settled main screen must show no popup.
        logIn(MARIE);
        start(MainActivity.class);
        settle();
        assertEquals(null, pinPopup());

        // Skips the creation screen by putting the chosen code straight into the AP_PIN extra.
        Intent chosen = new Intent(app, ConfirmCodePINActivity.class).putExtra("AP_PIN", "1111");
        ConfirmCodePINActivity confirmation = start(ConfirmCodePINActivity.class, chosen);
        int dialogs = ShadowDialog.getShownDialogs().size();
        enter(confirmation, "2222");
        assertTrue(shown(confirmation, R.id.textMsg));
        // A mismatch is reported on the screen itself; an unchanged dialog count shows no
        // confirmation dialog was opened.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // Marie's card has its code already: the server refuses a second one.
        enter(confirmation, "1111");
        confirm();
        refusedWith(confirmation, "Le code personnel existe déjà.");
        // Accepting the refusal sends the user back to the main screen.
        confirm();
        started(MainActivity.class);
    }

    @Test
    public void changingThePinGoesFromTheCurrentOneToTheNewOneTypedTwice() {
        logIn(MARIE);
        EditCodePINActivity current = start(EditCodePINActivity.class);
        assertFalse(shown(current, R.id.textMsgPinBloque));
        // This is MARIE's current code, as the check after the change relies on.
        enter(current, "1234");
        enter(start(EditCodePIN2Activity.class, started(EditCodePIN2Activity.class)), "5678");
        EditCodePIN3Activity again = start(EditCodePIN3Activity.class, started(EditCodePIN3Activity.class));
        enter(again, "5678");
        confirm();
        EditCodePIN4Activity done = start(EditCodePIN4Activity.class, started(EditCodePIN4Activity.class));
        assertEquals("Votre code PIN a été modifié", ((TextView) done.findViewById(R.id.textPinDone)).getText().toString());
        done.findViewById(R.id.BtnOk).performClick();
        started(MainActivity.class);

        // The server now checks the new code.
        assertFalse(reply(l -> app.changePin(app.account.getUserId(), "5678", "1234", app.account, l)) instanceof String);
    }

    @Test
    public void wrongCurrentPinsCountDownTheTriesThenLockTheEntry() {
        logIn(MARIE);
        // The main screen is kept as a controller so each return from a refusal can be delivered
        // with newIntent, as a running activity would receive it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        String[] messages = {"Code PIN incorrect, il vous reste 2 essais", "Code PIN incorrect, il vous reste 1 essai",
                "Code PIN incorrect, votre code est bloqué"};
        String[] refusals = {"Code personnel incorrect, essais restants : 2", "Code personnel incorrect, essais restants : 1", "Carte bloquée."};
        // Index i selects the matching refusal and screen message. The tries left are 2 - i, so i
        // = 0 gives 2 and i = 2 gives 0, which disables the entry.
        for (int i = 0; i < 3; i++) {
            // The old code is wrong, while the new code and its repeat agree, so only the server's
            // check of the old code fails.
            Intent typed = new Intent(app, EditCodePIN3Activity.class).putExtra("AP_OLD_PIN", "0000").putExtra("AP_PIN", "5678");
            EditCodePIN3Activity again = start(EditCodePIN3Activity.class, typed);
            enter(again, "5678");
            confirm();
            refusedWith(again, refusals[i]);
            confirm();
            // Back on the main screen, the account is refreshed with the tries left.
            main.newIntent(started(MainActivity.class));
            // Copied into a final local so the lambda below can read it.
            int left = 2 - i;
            waitUntil(() -> app.account.getRemainingPinTries() == left);
            EditCodePINActivity current = start(EditCodePINActivity.class);
            assertEquals(messages[i], ((TextView) current.findViewById(R.id.textMsgPinBloque)).getText().toString());
            assertTrue(shown(current, R.id.textMsgPinBloque));
            assertEquals(left > 0, current.findViewById(R.id.pinEntry).isEnabled());
        }
        // Even the right current code cannot be typed once locked, because the repeat screen
        // disables its entry.
        Intent typed = new Intent(app, EditCodePIN3Activity.class).putExtra("AP_OLD_PIN", "1234").putExtra("AP_PIN", "5678");
        assertFalse(start(EditCodePIN3Activity.class, typed).findViewById(R.id.pinEntry).isEnabled());
    }

    @Test
    public void pinChangeChecksTheRepeatedPinAndExplainsAForgottenOne() {
        logIn(MARIE);
        Intent typed = new Intent(app, EditCodePIN3Activity.class).putExtra("AP_OLD_PIN", "1234").putExtra("AP_PIN", "5678");
        EditCodePIN3Activity again = start(EditCodePIN3Activity.class, typed);
        int dialogs = ShadowDialog.getShownDialogs().size();
        // A repeat that differs from AP_PIN by one digit.
        enter(again, "5679");
        assertTrue(shown(again, R.id.errorText));
        // The entry is cleared for another try, and no dialog is opened.
        assertEquals("", ((PinEntryView) again.findViewById(R.id.pinEntry)).getText().toString());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        EditCodePINActivity current = start(EditCodePINActivity.class);
        // The forgotten-code link opens a dialog showing the msgpinoublie string.
        current.findViewById(R.id.textPinOublie).performClick();
        assertEquals(app.getString(R.string.msgpinoublie),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage)).getText().toString());
    }
}
