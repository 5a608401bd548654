/*
 * Drives each sign-up screen in Robolectric against the test server of AppTestBase, passing the
 * Account between steps in the "account" extra as the screens do. Each test starts one screen with
 * an intent built by with(...) and fills its fields through the Forms helpers. It then taps a
 * button and checks what the tap produced: the next screen's Intent, checked by opens(...), or a
 * dialog, read with message(...) and answered with answer(...). The path runs from step 1 to step
 * 2, then through the card step or straight to step 3, through the PIN screens, and on to step 4.
 * Most taps that send a form to the server follow a captcha(...) call.
 */
package fr.tallano.systemeu;

import static fr.tallano.systemeu.Forms.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.google.zxing.*;

import java.io.*;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import camera.CameraSource;
import d3.Account;
import dialog.SkipCardDialog;
import fr.magasinsu.app.R;
import fr.tallano.systemeu.activity.*;
import fr.tallano.systemeu.component_custom.PinEntryView;
import fr.tallano.systemeu.scan.ScanPortraitActivity;
import model.RemoteCard;
import o4.ExtraMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Sign-up, step by step, from each step's screen against the server's replacement. */
public class SignUpTest extends AppTestBase {

    private static final String LEA = "lea.morel@example.com";
    /** A birthday ten years back, whatever the day. */
    private static final String MINOR = LocalDate.now().minusYears(10).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));

    /**
     * Forwards to Forms.tap with this test, so the result is whatever the tap produced. Callers
     * treat it as the Intent the button started or as the dialog it showed, depending on the
     * button.
     */
    private Object tap(Activity screen, int id) {
        return Forms.tap(this, screen.findViewById(id));
    }

    /** Checks the screen an intent starts and returns the intent. */
    private static Intent opens(Class<?> screen, Object intent) {
        assertEquals(screen.getName(), ((Intent) intent).getComponent().getClassName());
        return (Intent) intent;
    }

    /**
     * Reads the Account from the "account" extra, the key under which every sign-up screen here
     * receives it and passes it on.
     */
    private static Account account(Object intent) {
        return (Account) ((Intent) intent).getSerializableExtra("account");
    }

    /**
     * A new Intent holding only the account, used to start a step screen. Callers add "AP_PIN" or
     * "remoteCard" when a step needs them.
     */
    private static Intent with(Account account) {
        return new Intent().putExtra("account", account);
    }

    /**
     * Builds a fresh Account on each call, holding only the email and password that step 1 leaves,
     * so one test's changes never reach another.
     */
    private static Account lea() {
        return new Account(java.util.Map.of("email", LEA, "password", PASSWORD));
    }

    @Test
    public void step1ChecksTheEmailThenOpensStep2WithTheAccount() throws Exception {
        SignUpActivity signUp = start(SignUpActivity.class);
        type(signUp, R.id.BtnListCustomEmail, LEA);
        type(signUp, R.id.BtnListCustomPassword, PASSWORD);
        type(signUp, R.id.BtnListCustomConfirmPassword, PASSWORD);
        // All three fields are filled and the passwords match, yet BtnOK stays disabled until the
        // captcha is solved.
        assertFalse(enabled(signUp, R.id.BtnOK));
        captcha(signUp);
        assertTrue(enabled(signUp, R.id.BtnOK));
        Intent next = opens(SignUpStep2Activity.class, tap(signUp, R.id.BtnOK));
        // Joining both sides into one string checks the email and the password in a single
        // assertion: step 2 receives exactly what was typed.
        assertEquals(LEA + PASSWORD, account(next).getEmail() + account(next).getString("password"));
    }

    @Test
    public void step1InputChecksAndEmailRefusals() throws Exception {
        SignUpActivity signUp = start(SignUpActivity.class);
        captcha(signUp);
        // The captcha is already solved and the passwords will match, so the disabled button below
        // is due to the address "a.b@jetable" alone.
        type(signUp, R.id.BtnListCustomEmail, "a.b@jetable");
        type(signUp, R.id.BtnListCustomPassword, PASSWORD);
        type(signUp, R.id.BtnListCustomConfirmPassword, PASSWORD);
        assertFalse(enabled(signUp, R.id.BtnOK));
        // With "secret12" as the password, the message text turns to colorRed.
        type(signUp, R.id.BtnListCustomPassword, "secret12");
        assertEquals(signUp.getColor(R.color.colorRed), ((TextView) signUp.findViewById(R.id.textMsg)).getCurrentTextColor());
        // The domain now has a dot, but the passwords differ (PASSWORD + "4" against PASSWORD), so
        // the button stays disabled.
        type(signUp, R.id.BtnListCustomPassword, PASSWORD + "4");
        type(signUp, R.id.BtnListCustomEmail, "a.b@jetable.example");
        assertFalse(enabled(signUp, R.id.BtnOK));

        type(signUp, R.id.BtnListCustomPassword, PASSWORD);
        // The count of the tracked "erreur_emaildeja" event is read before both refusals. It must
        // grow by exactly one, so the invalid-address refusal must not count it.
        long tracked = hits("erreur_emaildeja");
        assertEquals(signUp.getString(R.string.errorEmailInvalid), message(tap(signUp, R.id.BtnOK)));

        type(signUp, R.id.BtnListCustomEmail, MARIE);
        captcha(signUp);
        Object exists = tap(signUp, R.id.BtnOK);
        assertEquals(signUp.getString(R.string.emailexistsinsignup), message(exists));
        assertEquals(tracked + 1, hits("erreur_emaildeja"));
        // Accepting the existing-email dialog opens LoginActivity with the address passed in the
        // "email" extra.
        answer(exists, true);
        assertEquals(MARIE, opens(LoginActivity.class, nextStarted()).getStringExtra("email"));
        captcha(signUp);
        // Declining the same dialog keeps step 1 open and empties the email field.
        answer(tap(signUp, R.id.BtnOK), false);
        assertEquals("", text(signUp, R.id.BtnListCustomEmail));
    }

    @Test
    public void step2LeadsToTheCardStepOrStep3() {
        SignUpStep2Activity step2 = start(SignUpStep2Activity.class, with(lea()));
        opens(SignUpStep3CardActivity.class, tap(step2, R.id.BtnYes));
        // "No" skips the card and opens step 3 with the account unchanged.
        assertEquals(LEA, account(opens(SignUpStep3Activity.class, tap(step2, R.id.BtnNo))).getEmail());
    }

    @Test
    public void cardStepScansTheCardAndChecksItWithTheBirthday() throws Exception {
        SignUpStep3CardActivity cardStep = start(SignUpStep3CardActivity.class, with(lea()));
        EditText number = field(cardStep, R.id.PersInfoCardNum);
        // The card field opens prefilled with "8939", the prefix every card number in these tests
        // starts with.
        assertEquals("8939", number.getText().toString());

        // The tap only returns the scanner intent. The scanner activity is then built by hand from
        // that intent, after cameraSees sets the barcode the camera will report.
        Intent scan = (Intent) tap(cardStep, R.id.BtnScan);
        cameraSees("89390000000024", BarcodeFormat.CODE_128);
        ScanPortraitActivity scanner = Robolectric.buildActivity(ScanPortraitActivity.class, scan).setup().get();
        // Runs the scanner's posted work, so it decodes the barcode and sets its result before the
        // result is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the CameraSource.PICTURE_PROPERTY system property, so this picture cannot reach a
        // later scanner.
        System.clearProperty(CameraSource.PICTURE_PROPERTY);
        // Hands the scanner's result code and data back to the card step as if the scanner had
        // finished, which fills the card field.
        shadowOf(cardStep).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("89390000000024", number.getText().toString());
        // The month is zero-based, as in DatePicker: (1990, 6, 2) is 2 July 1990, the birthday
        // that card 89390000000024 passes with later as "02/07/1990".
        pickDate(field(cardStep, R.id.PersInfoBirthday), 1990, 6, 2);
        captcha(cardStep);
        Intent next = opens(SignUpStep3PINActivity.class, tap(cardStep, R.id.BtnAdd));
        assertEquals("89390000000024", account(next).getCardNumber());
        assertEquals("Benali", ((RemoteCard) next.getSerializableExtra("remoteCard")).getLastName());
    }

    /**
     * Runs one full check of a card against the server: fills the number and birthday, solves the
     * captcha, taps BtnAdd and returns what the tap produced.
     */
    private Object checkCard(SignUpStep3CardActivity cardStep, String number, String birthday) throws Exception {
        type(cardStep, R.id.PersInfoCardNum, number);
        type(cardStep, R.id.PersInfoBirthday, birthday);
        captcha(cardStep);
        return tap(cardStep, R.id.BtnAdd);
    }

    @Test
    public void cardStepInputChecksAndCheckOutcomes() throws Exception {
        SignUpStep3CardActivity cardStep = start(SignUpStep3CardActivity.class, with(lea()));
        // Only the first 14 digits are kept: "893900000000171234" becomes "89390000000017".
        type(cardStep, R.id.PersInfoCardNum, "893900000000171234");
        assertEquals("89390000000017", text(cardStep, R.id.PersInfoCardNum));
        // A birthday ten years back opens the majority dialog as soon as it is typed, with no tap
        // needed.
        type(cardStep, R.id.PersInfoBirthday, MINOR);
        assertEquals("La majorité est requise", message(ShadowDialog.getLatestDialog()));
        captcha(cardStep);
        // While that birthday is in the field, BtnAdd stays disabled even after the captcha.
        assertFalse(enabled(cardStep, R.id.BtnAdd));

        // The outcome depends on the number and birthday sent. A known card with the wrong
        // birthday shows the SkipCardDialog, and answering yes skips the card and opens step 3.
        Object mismatch = checkCard(cardStep, "89390000000024", "01/01/1990");
        assertTrue(mismatch instanceof SkipCardDialog);
        answer(mismatch, true);
        opens(SignUpStep3Activity.class, nextStarted());
        assertEquals("Cette carte est déjà associée à un compte.", message(checkCard(cardStep, "89390000000017", "14/03/1985")));
        // Other card numbers draw the messages of the carteuinconnue and carteresilie strings.
        assertEquals(cardStep.getString(R.string.carteuinconnue), message(checkCard(cardStep, "89390000000093", "01/01/1990")));
        assertEquals(cardStep.getString(R.string.carteresilie), message(checkCard(cardStep, "89390000000048", "30/01/1960")));
        // Accepting the dialog for 89390000000055 opens a web page whose query carries that card
        // number.
        answer(checkCard(cardStep, "89390000000055", "05/05/1995"), true);
        assertEquals("https://www.retailer.example/adherer?carte=89390000000055", nextStarted().getDataString());

        // Card 89390000000031 belongs to another email, which the dialog names through the
        // emailReplaced string.
        Object otherEmail = checkCard(cardStep, "89390000000031", "21/11/1978");
        assertEquals(cardStep.getString(R.string.emailReplaced, "jean.roux@example.com"), message(otherEmail));
        // Declining keeps the card step open. The next check, with card 89390000000024 and its
        // matching birthday, reaches the PIN step still under LEA's email.
        answer(otherEmail, false);
        assertEquals(LEA, account(opens(SignUpStep3PINActivity.class, checkCard(cardStep, "89390000000024", "02/07/1990"))).getEmail());
        // Accepting instead moves the account to that card's email and number before the PIN step
        // opens.
        answer(checkCard(cardStep, "89390000000031", "21/11/1978"), true);
        Account next = account(opens(SignUpStep3PINActivity.class, nextStarted()));
        assertEquals("jean.roux@example.com 89390000000031", next.getEmail() + " " + next.getCardNumber());
    }

    @Test
    public void emailAndPinStepsAskThePinTwiceOrLater() {
        SignUpStep3EmailActivity emailStep = start(SignUpStep3EmailActivity.class, with(lea()));
        assertEquals(LEA, title(emailStep, R.id.PersEmailInscription));
        // Calls the card check on the app directly, with the email step as listener. The check
        // leads to the PIN step with the same account and card record that the card step sends.
        Intent found = opens(SignUpStep3PINActivity.class, after(this, () -> app.checkCard("89390000000024", "02/07/1990", "jeton", emailStep)));
        assertEquals("89390000000024 Benali", account(found).getCardNumber() + " " + ((RemoteCard) found.getSerializableExtra("remoteCard")).getLastName());
        SignUpStep3PINActivity pin = start(SignUpStep3PINActivity.class, with(lea()));
        ((PinEntryView) pin.findViewById(R.id.pinEntry)).setText("2580");
        SignUpStep3PIN2Activity again = start(SignUpStep3PIN2Activity.class, nextStarted());
        PinEntryView entry = again.findViewById(R.id.pinEntry);
        // A second PIN that differs (2581 against 2580) shows the message and starts nothing.
        entry.setText("2581");
        assertEquals(View.VISIBLE, again.findViewById(R.id.textMsg).getVisibility());
        assertNull(nextStarted());
        // The matching PIN starts the third screen, whose BtnOk opens step 3 with the PIN in
        // "AP_PIN".
        entry.setText("2580");
        Intent step3 = opens(SignUpStep3Activity.class, tap(start(SignUpStep3PIN3Activity.class, nextStarted()), R.id.BtnOk));
        assertEquals("2580" + LEA, step3.getStringExtra("AP_PIN") + account(step3).getEmail());
        // "textPlusTard" on the first PIN screen skips the PIN, so step 3 opens without "AP_PIN".
        assertFalse(opens(SignUpStep3Activity.class, tap(pin, R.id.textPlusTard)).hasExtra("AP_PIN"));
    }

    @Test
    public void step3TakesThePersonAndOpensStep4() throws Exception {
        SignUpStep3Activity step3 = start(SignUpStep3Activity.class, with(lea()).putExtra("AP_PIN", "2580"));
        // Index 1 of the civility choices gives "Mme" in the account checked below.
        choose(this, field(step3, R.id.PersInfoCivility), 1);
        type(step3, R.id.PersInfoLastName, "Morel-Dupont");
        type(step3, R.id.PersInfoFirstName, "Léa Anne");
        pickDate(field(step3, R.id.PersInfoBirthday), 1990, 3, 12);
        type(step3, R.id.PersInfoAddress, "3 rue des Lilas");
        // A four-digit postal code is stored with a leading zero: "6000" becomes "06000".
        type(step3, R.id.PersInfoPostalCode, "6000");
        type(step3, R.id.PersInfoCity, "Nice");
        // Next is enabled before any country is picked, and index 0 then gives "France".
        assertTrue(enabled(step3, R.id.BtnNext));
        choose(this, field(step3, R.id.PersInfoCountry), 0);
        Intent step4 = opens(SignUpStep4Activity.class, tap(step3, R.id.BtnNext));
        Account account = account(step4);
        // Checks several fields in one string. The birthday shows the zero-based month again:
        // pickDate(1990, 3, 12) becomes "12/04/1990".
        assertEquals("Mme Léa Anne 12/04/1990 06000 France", account.getCivility() + " " + account.getFirstName() + " "
                + account.getString("birthday") + " " + account.getPostalCode() + " " + account.getCountry());
        assertEquals("2580", step4.getStringExtra("AP_PIN"));
    }

    @Test
    public void step3InputChecksAndCardPrefill() throws Exception {
        SignUpStep3Activity step3 = start(SignUpStep3Activity.class, with(lea()));
        type(step3, R.id.PersInfoCivility, "M");
        type(step3, R.id.PersInfoLastName, "Benali");
        // Digits are dropped and the double space collapsed: "K4rim  Jo" becomes "Krim Jo".
        type(step3, R.id.PersInfoFirstName, "K4rim  Jo");
        assertEquals("Krim Jo", text(step3, R.id.PersInfoFirstName));
        type(step3, R.id.PersInfoBirthday, "02/07/1990");
        type(step3, R.id.PersInfoAddress, "3 rue des Lilas");
        type(step3, R.id.PersInfoPostalCode, "06000");
        type(step3, R.id.PersInfoCity, "Nice");
        assertTrue(enabled(step3, R.id.BtnNext));
        // A three-digit postal code disables Next, and so does a city containing "@". Each field
        // is set back before the next check.
        type(step3, R.id.PersInfoPostalCode, "060");
        assertFalse(enabled(step3, R.id.BtnNext));
        type(step3, R.id.PersInfoPostalCode, "06000");
        type(step3, R.id.PersInfoCity, "Nice@");
        assertFalse(enabled(step3, R.id.BtnNext));
        type(step3, R.id.PersInfoBirthday, MINOR);
        assertEquals("La majorité est requise", message(ShadowDialog.getLatestDialog()));
        // With the server stopped, tapping the country field adds nothing over the form: the
        // content view keeps its single child.
        server.stop();
        Forms.tap(this, field(step3, R.id.PersInfoCountry));
        assertEquals(1, ((ViewGroup) step3.findViewById(android.R.id.content)).getChildCount());

        // A card record passed as "remoteCard" prefills the last name and disables that field.
        RemoteCard card = new RemoteCard(java.util.Collections.singletonMap("last_name", "Benali"));
        step3 = start(SignUpStep3Activity.class, with(lea()).putExtra("remoteCard", card));
        assertEquals("Benali", text(step3, R.id.PersInfoLastName));
        assertFalse(field(step3, R.id.PersInfoLastName).isEnabled());
    }

    @Test
    public void step4PicksTheStoreAndRegistersWithTheCardPin() throws Exception {
        Account withCard = lea();
        withCard.setCardNumber("89390000000024");
        // The card number on the account and "2468" in "AP_PIN" are what registration must use.
        SignUpStep4Activity step4 = start(SignUpStep4Activity.class, with(withCard).putExtra("AP_PIN", "2468"));
        assertFalse(enabled(step4, R.id.BtnValid));
        // The store picker is started by hand from the tapped intent and its result fed back, as
        // with the scanner.
        Intent pick = (Intent) tap(step4, R.id.BtnListCustomChooseFavStore);
        PickRetailActivity stores = start(PickRetailActivity.class, pick);
        nextStarted(); // its request for the location permission
        EditText search = stores.findViewById(R.id.editStores);
        search.setText("Nantes");
        // Runs the search through the keyboard's search action. Results load asynchronously, so
        // the list is polled until it holds the single store.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = stores.findViewById(R.id.pageList);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        shadowOf(step4).receiveResult(pick, shadowOf(stores).getResultCode(), shadowOf(stores).getResultIntent());
        assertTrue(title(step4, R.id.BtnListCustomChooseFavStore).startsWith("Magasin de l'Erdre"));
        // With no consent ticked, the tap only shows the confirm_consentement message.
        assertEquals(step4.getString(R.string.confirm_consentement), message(tap(step4, R.id.BtnValid)));

        step4.findViewById(R.id.checkbox_ue).performClick();
        step4.findViewById(R.id.radio_yes_opt_in).performClick();
        captcha(step4);
        Object validation = tap(step4, R.id.BtnValid);

        // The confirmation shows the email masked, and no account is logged in yet.
        assertTrue(message(validation).contains("lexxxx@xxxx.com"));
        assertNull(app.account);
        // Declining starts one screen carrying the email and nothing after it.
        answer(validation, false);
        assertEquals(LEA, nextStarted().getStringExtra("email"));
        assertNull(nextStarted());
        // Logging in fails with a message containing "non validée", since the new account is not
        // yet validated.
        assertTrue(assertThrows(AssertionError.class, () -> logIn(LEA)).getMessage().contains("non validée"));
        // The card's PIN is the one typed during sign-up.
        ExtraMap registered = (ExtraMap) reply(l -> app.requestProfile(LEA, l));
        assertEquals("89390000000024", registered.getString("card_number"));
        // changePin answers with an ExtraMap when given "2468" as the current PIN.
        assertTrue(reply(l -> app.changePin(registered.getString("user_id"), "2468", "1357", new Account(registered), l)) instanceof ExtraMap);
    }

    @Test
    public void step4TakesTheStoreOfTheCardStatus() {
        Account holder = lea();
        // With user_id and user_key set, step 4 asks the server for the card's status. The button
        // is enabled and the store filled only once the reply arrives, hence the wait.
        holder.put("user_id", "U1001");
        holder.put("user_key", "K1001");
        SignUpStep4Activity step4 = start(SignUpStep4Activity.class, with(holder));
        waitUntil(() -> enabled(step4, R.id.BtnValid));
        assertTrue(title(step4, R.id.BtnListCustomChooseFavStore).startsWith("Magasin du Vieux-Port"));
    }
}
