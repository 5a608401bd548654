/*
 * Robolectric tests of the account screen run against the test server. Each test logs in, opens
 * PersonalInformationActivity through open() and fills the form with the Forms helpers. It then
 * checks both the dialogs shown and the values left in app.account. Saving needs two
 * confirmations, which confirmSave answers in order, while input fills the one-field dialogs used
 * for e-mail and password. Later checks stop the server or try to log in again to reach the
 * failure paths.
 */
package fr.tallano.systemeu;

import static fr.tallano.systemeu.Forms.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import d3.Baby;
import fr.magasinsu.app.R;
import fr.tallano.systemeu.activity.*;
import fr.tallano.systemeu.component_custom.ListBtnSwitchCustom;
import o4.ExtraMap;
import utils.SessionStarter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The account screen: profile, newsletters, e-mail, password, settings and deletion. */
public class PersonalInformationTest extends AppTestBase {

    private Object tap(Activity screen, int id) {
        // The result is whichever comes first after the tap: the started Intent or the new dialog.
        return Forms.tap(this, screen.findViewById(id));
    }

    /** Opens the screen for the logged-in account and waits for its refresh (404, then store 305). */
    private PersonalInformationActivity open() {
        PersonalInformationActivity info = start(PersonalInformationActivity.class);
        // The test waits until the favourite-store title contains a line break, which marks the
        // refresh as done before anything is asserted.
        waitUntil(() -> title(info, R.id.BtnListCustomChooseFavStore).contains("\n"));
        return info;
    }

    /** Save's confirmation, then the category confirmation: returns what the sync (403) shows. */
    private Object confirmSave(Object confirm) {
        answer(confirm, true);
        // The first answer shows the category confirmation, so it is the latest dialog when it is
        // answered inside after.
        return after(this, () -> answer(ShadowDialog.getLatestDialog(), true));
    }

    /** Enters the value in the dialog the view opens; returns the message shown after, or null. */
    private Object input(Activity screen, int id, String value) {
        // The tapped view must open a Dialog that contains a dialogInput EditText.
        Dialog input = (Dialog) tap(screen, id);
        ((EditText) input.findViewById(R.id.dialogInput)).setText(value);
        input.findViewById(R.id.btnDialogPositive).performClick();
        // Waiting for the input dialog to close gives a follow-up message time to become the
        // latest dialog.
        waitUntil(() -> !input.isShowing());
        // Null means no other dialog replaced the input dialog as the latest one.
        return ShadowDialog.getLatestDialog() != input ? ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void profileIsRefreshedEditedAndSynced() {
        logIn(MARIE);
        // The city is changed locally first, so the assertion below proves the refresh replaced it
        // with the server's value.
        app.account.setCity("Ailleurs");
        PersonalInformationActivity info = open();
        assertTrue(title(info, R.id.BtnListCustomChooseFavStore).startsWith("Magasin du Vieux-Port"));
        assertEquals("Marseille", text(info, R.id.PersInfoCity));
        // The last name is shown but cannot be edited on this screen.
        assertFalse(field(info, R.id.PersInfoLastName).isEnabled());

        choose(this, field(info, R.id.PersInfoDwelling), 1);
        choose(this, field(info, R.id.PersInfoMaritSitua), 2);
        choose(this, field(info, R.id.PersInfoProfession), 2);
        choose(this, field(info, R.id.PersInfoNumChild), 1);
        // Choosing item 1 of the children picker adds one child row under layout_baby, and its
        // fields are found inside that row.
        View child = ((ViewGroup) info.findViewById(R.id.layout_baby)).getChildAt(0);
        choose(this, field(child, R.id.BabyProgramGenre), 1);
        field(child, R.id.BabyProgramName).setText("Tom");
        // Zero-based month 4 is May, so the stored birthday reads 20/05/2018.
        pickDate(field(child, R.id.BabyProgramDate), 2018, 4, 20);
        info.findViewById(R.id.radio_no_opt_in).performClick();
        Object done = confirmSave(tap(info, R.id.BtnSave));

        assertEquals(info.getString(R.string.updateOK), message(done));
        answer(done, true);
        // Answering the success message makes the screen finish.
        waitUntil(info::isFinishing);
        Baby tom = new Baby((ExtraMap) app.account.getChildren()[0]);
        // One joined string checks every saved value at once, and the no-opt-in radio is why
        // getOptIn reads false.
        assertEquals("Appartement Pacsé(e) Cadre false G Tom 20/05/2018", app.account.getDwelling() + " " + app.account.getMaritalSituation()
                + " " + app.account.getProfession() + " " + app.account.getOptIn() + " " + tom.getGender() + " " + tom.getName() + " " + tom.getBirthday());
    }

    @Test
    public void profileChecksBeforeSaving() {
        logIn(MARIE);
        PersonalInformationActivity info = open();
        // This baseline lets the last assertion prove that saving logged no new opt-in hit.
        long optIn = hits("optinsms+");
        assertTrue(enabled(info, R.id.BtnSave));
        // A three-digit postal code disables Save, and five digits enable it again.
        type(info, R.id.PersInfoPostalCode, "130");
        assertFalse(enabled(info, R.id.BtnSave));
        type(info, R.id.PersInfoPostalCode, "13001");

        type(info, R.id.PersInfoPhone, "04910");
        // The confirmation is answered, and the phone check's message then becomes the latest
        // dialog.
        answer(tap(info, R.id.BtnSave), true);
        assertEquals(info.getString(R.string.TxtPhoneFormatIncorrect), message(ShadowDialog.getLatestDialog()));
        type(info, R.id.PersInfoPhone, "0491000000");
        // One child whose fields were never filled is refused when saving.
        choose(this, field(info, R.id.PersInfoNumChild), 1);
        answer(tap(info, R.id.BtnSave), true);
        assertEquals(info.getString(R.string.TxtChildrenEmpty), message(ShadowDialog.getLatestDialog()));
        choose(this, field(info, R.id.PersInfoNumChild), 0);

        type(info, R.id.PersInfoCity, "Aix-en-Provence");
        // Going back with an unsaved city asks to save, and confirming that prompt runs the usual
        // two-step save.
        Object confirm = after(this, info::onBackPressed);
        assertEquals(info.getString(R.string.popupenregistrermodifications), message(confirm));
        assertEquals(info.getString(R.string.updateOK), message(confirmSave(confirm)));
        assertEquals("Aix-en-Provence", app.account.getCity());
        assertEquals(optIn, hits("optinsms+"));
        // Offline, each picker's failed load hides the loader.
        server.stop();
        for (int picker : new int[]{R.id.PersInfoCountry, R.id.PersInfoProfession}) {
            Forms.tap(this, field(info, picker));
            // The content frame holding a single child means the loader overlay is gone after the
            // failed request.
            assertEquals(1, ((ViewGroup) info.findViewById(android.R.id.content)).getChildCount());
        }
    }

    @Test
    public void newsletterChoiceIsSavedWithTheProfile() {
        logIn(MARIE);
        PersonalInformationActivity info = open();
        // The started Intent is used twice: to launch the newsletter screen and as the request
        // that receiveResult answers.
        Intent opened = (Intent) tap(info, R.id.BtnListCustomModifyNewsletter);
        NewsletterSubscriptionActivity letters = start(NewsletterSubscriptionActivity.class, opened);
        ((ListBtnSwitchCustom) letters.findViewById(R.id.switchCourse)).getSwitch().setChecked(true);
        // The back button sets the newsletter screen's result, which is then passed to the account
        // screen as if it had returned.
        letters.findViewById(R.id.RelativeLayoutBtnBack).performClick();
        shadowOf(info).receiveResult(opened, shadowOf(letters).getResultCode(), shadowOf(letters).getResultIntent());
        // The account is checked only after the profile save has synced the choice.
        confirmSave(tap(info, R.id.BtnSave));

        assertTrue(app.account.isCourseNewsletter());
        assertFalse(app.account.isStoreNewsletter());
    }

    @Test
    public void emailAndPasswordChanges() {
        // A session token is created and awaited before logging in.
        new SessionStarter(app);
        waitUntil(() -> app.session.getToken() != null);
        logIn(MARIE);
        PersonalInformationActivity info = open();

        // The new address waits for its confirmation: the account keeps its own until then.
        assertNull(input(info, R.id.layoutEmailListener, "marie.d@example.com"));
        // An address that another test account already uses is refused with the server's message.
        assertEquals("Cette adresse e-mail est déjà utilisée.", message(input(info, R.id.layoutEmailListener, PAUL)));
        assertEquals("Mot de passe trop faible.", message(input(info, R.id.BtnListCustomModifyPassword, "faible")));
        // A strong password is accepted with no message, and afterwards the old password no longer
        // logs in, so logIn fails its own assertion.
        assertNull(input(info, R.id.BtnListCustomModifyPassword, "Nouveau2025"));
        assertThrows(AssertionError.class, () -> logIn(MARIE));
        // Reopening the screen still shows the old e-mail, because the change waits for
        // confirmation.
        assertEquals(MARIE, text(open(), R.id.PersInfoEmail));
    }

    @Test
    public void notificationSettingsAndAccountDeletion() {
        logIn(PAUL);
        PersonalInformationActivity info = open();
        Intent settings = (Intent) tap(info, R.id.BtnListCustomAcceptNotif);
        // The notification row opens this app's details page in system settings, addressed by a
        // package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Declining the deletion shows the cancellation message instead of deleting.
        answer(tap(info, R.id.buttonDeleteAccount), false);
        assertEquals(info.getString(R.string.dialog_desc_cancel_deletion), message(ShadowDialog.getLatestDialog()));
        Object ask = tap(info, R.id.buttonDeleteAccount);
        // The confirmation is answered inside after so that the dialog shown next is captured.
        Object done = after(this, () -> answer(ask, true));

        assertEquals(info.getString(R.string.dialog_desc_confirm_deletion), message(done));
        // Once the account is deleted, logging in again fails with a message about incorrect
        // credentials.
        assertTrue(assertThrows(AssertionError.class, () -> logIn(PAUL)).getMessage().contains("incorrect"));
    }
}
