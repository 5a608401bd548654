/*
 * Shows the signed-in account's personal details in an editable form, lets the user change and
 * save them, and offers logout, account deletion, password and email changes, store and newsletter
 * choices, and legal pages. On start, onCreate binds every field and picker, asks for the dwelling
 * and marital-situation lists (answers 410 and 411), then applyAccountState fills the form from
 * app.account and asks for fresh details (404), which in turn asks for the favourite store (305).
 * Edits set the shared modified flag, and child rows write straight into app.account through
 * updateChild. Saving goes from the save button through the confirmation popups to saveAccount,
 * whose answer (403) shows a success dialog that closes the screen.
 */
package fr.tallano.systemeu.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b3.CallbackListener;

import d1.TrackingValues;

import d3.Account;
import d3.Baby;
import d3.Retail;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.SystemeUApplication;
import fr.tallano.systemeu.component_custom.EditFieldCustom;
import fr.tallano.systemeu.component_custom.ListBtnImageCustom;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import n2.AppLogger;

import base.BaseActivity;

import o4.ExtraMap;

import r2.ConfirmRequestDialog;
import r2.ConfirmDialog;
import r2.InputDialog;
import r2.MessageDialog;

import v2.DialogListener;

import z2.AnalyticsTracker;
import z2.AppUtils;
import z2.FormValidator;
import z2.InputHelper;

/**
 * The activity is its own CallbackListener, so account, store and list requests that pass this
 * land in onRequestResponse, which branches on the request code. It is also the shared
 * TextChangeListener for the civility, first-name and last-name fields.
 */
public class PersonalInformationActivity extends BaseActivity implements CallbackListener, EditFieldCustom.TextChangeListener {

    /**
     * Form fields bound in onCreate. birthdayField is hidden there, and dwellingField is hidden in
     * fillFields for accounts without a card uid.
     */
    private EditFieldCustom civilityField, firstNameField, lastNameField, birthdayField, addressField, postalCodeField, cityField, countryField, phoneField, mobilePhoneField, dwellingField, childCountField, maritalStatusField, professionField;
    private EditFieldCustom emailField;
    /**
     * Row buttons: acceptNotifButton opens the system settings page for this app, favStoreButton
     * opens the store picker (request 101), and newsletterButton opens the newsletter screen
     * (request 102).
     */
    private ListBtnImageCustom acceptNotifButton, newsletterButton, favStoreButton;
    private LinearLayout newslettersLayout;
    private RelativeLayout backButtonLayout, infoPersoButtonLayout;
    private LinearLayout personalInfoLayout;
    private TextView modifInfoTextView;
    private Button saveButton;
    private RadioButton optInYesRadio, optInNoRadio;
    /**
     * Filled by the 410 answer to the loadDwellings call made in onCreate. It stays empty until
     * that answer arrives, and showDwellingDialog then shows an empty list.
     */
    ArrayList<String> dwellings;
    /**
     * Filled by the 411 answer to loadMaritalSituations, in the same way as dwellings.
     */
    ArrayList<String> maritalStatuses;
    /**
     * Null until the first loadProfessions answer. showProfessionDialog loads the list lazily
     * while it is null or empty.
     */
    ArrayList<String> professions;
    /**
     * Null until loadCountries answers. showCountryDialog requests the list while it is null or
     * empty, and shows the picker only once it holds entries.
     */
    private String[] countries;
    /**
     * Order matters: index 0 is the girl label and index 1 the boy label, and showBabyGenderDialog
     * treats index 1 as male.
     */
    ArrayList<String> genders;
    /**
     * Set by the 305 answer or by a store picked under request 101. saveAccount sends its id, or 0
     * when it is null, and the 403 answer copies it into app.retail.
     */
    Retail retail;
    /**
     * Built fresh by each saveAccount call from app.account plus the form values, then sent with
     * requestAccountSync.
     */
    Account updatedAccount;
    /**
     * Created in onCreate with the dd/MM/yyyy pattern. It formats the dates picked for child
     * birthdays.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Set by every field, radio and child edit. It is cleared by fillFields and after the 404 and
     * 403 answers. onBackPressed reads it to decide whether to offer saving.
     */
    boolean modified = false;
    /**
     * Set, together with optInTrackingTag, by the yes-radio listener. On confirming the save, the
     * tag is sent as an extra analytics event only while this flag is true.
     */
    boolean optInChanged = false;
    String optInTrackingTag = "";
    private LinearLayout babyLayout;
    /**
     * Account parsed from the newsletter screen's result. While it is non-null, a back press
     * counts as having unsaved changes, and saveAccount takes the newsletter flags from it.
     */
    private Account newsletterAccount = null;

    /**
     * Sends the new password together with the account's current email. Both outcomes close the
     * input dialog and hide the progress indicator. Only a failure shows something further, namely
     * the server message.
     */
    private void changePassword(InputDialog dialog, String newPassword) {
        showProgress();
        app.changePassword(newPassword, app.account.getEmail(), new CallbackListener() {
            @Override
            public void onRequestFailed(int requestCode, int statusCode, String message, int extraCode, Object extra) {
                dialog.dismiss();
                hideProgress();
                showMessage("", message);
            }
            @Override
            public boolean onRequestResponse(int requestCode, Object response, int extraCode) {
                dialog.dismiss();
                hideProgress();
                return false;
            }
        });
    }

    /**
     * Sends the new email through app.changeEmail with the same dialog and progress handling as
     * changePassword. The email field itself is not updated on success here.
     */
    private void changeEmail(InputDialog dialog, String newEmail) {
        showProgress();
        app.changeEmail(newEmail, new CallbackListener() {
            @Override
            public void onRequestFailed(int requestCode, int statusCode, String message, int extraCode, Object extra) {
                dialog.dismiss();
                hideProgress();
                showMessage("", message);
            }
            @Override
            public boolean onRequestResponse(int requestCode, Object response, int extraCode) {
                dialog.dismiss();
                hideProgress();
                return false;
            }
        });
    }

    /**
     * Accounts without a card uid may edit civility and names but do not see the newsletter block
     * or the modification notice. Accounts with a card uid get those three fields locked and both
     * blocks shown.
     */
    private void applyAccountState() {
        if (app.account.getCardUid() == null) {
            civilityField.setEnabled(true);
            lastNameField.setEnabled(true);
            firstNameField.setEnabled(true);
            newslettersLayout.setVisibility(View.GONE);
            modifInfoTextView.setVisibility(View.GONE);
        } else {
            civilityField.setEnabled(false);
            lastNameField.setEnabled(false);
            firstNameField.setEnabled(false);
            newslettersLayout.setVisibility(View.VISIBLE);
            modifInfoTextView.setVisibility(View.VISIBLE);
        }
        // Shows the current account data first, then asks for fresh details. The answer arrives as
        // request 404 and refills the form.
        fillFields();
        // The progress shown here is not hidden by the 404 answer. It stays up until the store
        // request made from that answer returns as 305, or until a request fails.
        showProgress();
        app.requestAccountDetails(this);
    }

    /**
     * Callback for the lazy country load. On success it copies the "pays" array into countries and
     * calls showCountryDialog again, which now takes its list branch.
     */
    private CallbackListener createCountriesCallback() {
        return new CallbackListener() {
            @Override
            public void onRequestFailed(int requestCode, int statusCode, String message, int extraCode, Object extra) {
                hideProgress();
                showMessage("", message);
            }
            @Override
            public boolean onRequestResponse(int requestCode, Object response, int extraCode) {
                hideProgress();
                ExtraMap object = (ExtraMap) response;
                Object[] pays = object.getArray("pays");
                // The array is replaced in full, so a repeated load does not append to an older
                // list. Each entry is cast to String.
                countries = new String[pays.length];
                for (int i = 0; i < pays.length; i++) {
                    countries[i] = (String) pays[i];
                }
                // The reopen is skipped on an empty answer. showCountryDialog requests the list
                // again whenever countries is empty, so calling it here would start another load
                // straight away.
                if (countries.length > 0) {
                    showCountryDialog();
                }
                return false;
            }
        };
    }

    /**
     * The delete answer's body is ignored. Success only hides progress and shows the final
     * deletion notice, and failure shows the server message.
     */
    private CallbackListener createDeleteCallback() {
        return new CallbackListener() {
            @Override
            public void onRequestFailed(int requestCode, int statusCode, String message, int extraCode, Object extra) {
                hideProgress();
                showMessage("", message);
            }
            @Override
            public boolean onRequestResponse(int requestCode, Object response, int extraCode) {
                hideProgress();
                showDeleteConfirmation();
                return false;
            }
        };
    }

    /**
     * Same shape as the country callback: it rebuilds professions from the "profession" array and
     * reopens the picker only when the list is non-empty, which avoids a reload loop.
     */
    private CallbackListener createProfessionsCallback() {
        return new CallbackListener() {
            @Override
            public void onRequestFailed(int requestCode, int statusCode, String message, int extraCode, Object extra) {
                hideProgress();
                showMessage("", message);
            }
            @Override
            public boolean onRequestResponse(int requestCode, Object response, int extraCode) {
                hideProgress();
                ExtraMap object = (ExtraMap) response;
                Object[] prof = object.getArray("profession");
                professions = new ArrayList<>();
                for (int i = 0; i < prof.length; i++) {
                    professions.add((String) prof[i]);
                }
                if (professions.size() > 0) {
                    showProfessionDialog();
                }
                return false;
            }
        };
    }

    /**
     * Builds the row for child number position. The Baby is read from app.account's children
     * array, so position must be a valid index there; refreshBabyViews passes 0 to length-1. Name,
     * gender and birthday edits are written back with updateChild at the same position.
     */
    private View createBabyView(final int position) {
        View vRootView = getLayoutInflater().inflate(R.layout.c_baby, null);

        final Baby baby = new Baby((ExtraMap) app.account.getChildren()[position]);

        // The stored gender codes map to labels: "G" gives the boy label and "F" the girl label.
        // Any other code leaves the field as inflated.
        switch (baby.getGender()) {
            case "G":
                ((EditFieldCustom) vRootView.findViewById(R.id.BabyProgramGenre)).setFieldText(getString(R.string.TextGarcon));
                break;
            case "F":
                ((EditFieldCustom) vRootView.findViewById(R.id.BabyProgramGenre)).setFieldText(getString(R.string.TextFille));
                break;
        }

        final EditFieldCustom genreField = vRootView.findViewById(R.id.BabyProgramGenre);
        // With TYPE_NULL no keyboard opens, and the value can only come from the dialog. Both
        // listeners are needed because the first tap on a field that is focusable in touch mode
        // only gives it focus (caught by the focus listener), while later taps arrive as clicks.
        genreField.getEditText().setInputType(InputType.TYPE_NULL);
        genreField.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) showBabyGenderDialog(position, genreField, baby);
            }
        });
        genreField.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBabyGenderDialog(position, genreField, baby);
            }
        });

        ((EditFieldCustom) vRootView.findViewById(R.id.BabyProgramName)).setFieldText(baby.getName());
        // Child names use the filter without spaces, so only letters and '-' get through, unlike
        // the parent name fields.
        InputFilter nameFilter = createNameFilter();
        ((EditFieldCustom) vRootView.findViewById(R.id.BabyProgramName)).getEditText().setFilters(new InputFilter[]{nameFilter});
        ((EditFieldCustom) vRootView.findViewById(R.id.BabyProgramName)).setOnTextChangedListener(new EditFieldCustom.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                // Every keystroke stores the whole text into the Baby and pushes that Baby back
                // into the account, so saveAccount needs no separate read of the child rows.
                modified = true;
                baby.setName(text);
                app.account.updateChild(position, baby);
            }
        });

        final EditFieldCustom dateField = vRootView.findViewById(R.id.BabyProgramDate);
        // The date mask is attached first, then input is switched to TYPE_NULL. In practice the
        // date comes from the picker, opened by click or by focus.
        InputHelper.applyDateMask(this, dateField.getEditText());
        dateField.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBirthdayPicker(position, dateField.getEditText(), baby);
            }
        });
        dateField.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) showBirthdayPicker(position, dateField.getEditText(), baby);
            }
        });
        dateField.getEditText().setInputType(InputType.TYPE_NULL);
        // The current birthday is written last, after the listeners are set. No text listener is
        // attached to this field, so this write does not set modified.
        dateField.setFieldText(baby.getBirthday());

        return vRootView;
    }

    /**
     * Runs after the final confirmation popup. Confirming logs the modify-popup event, logs the
     * opt-in tag only if the radio changed since the last fill, then shows progress and starts the
     * save. Cancelling does nothing, so the form keeps the user's edits.
     */
    private ConfirmRequestDialog.ConfirmCallback createPopupListener() {
        return new ConfirmRequestDialog.ConfirmCallback() {
            @Override
            public void onConfirm(String value) {
                AnalyticsTracker.trackEvent("11", "espace_u::infosperso::modifier_popup", TrackingValues.NavigationSource.action);
                if (optInChanged) {
                    AnalyticsTracker.trackEvent("11", optInTrackingTag, TrackingValues.NavigationSource.action);
                }
                showProgress();
                // The result comes back through onRequestResponse as request 403, or through onRequestFailed.
                saveAccount();
            }

            @Override
            public void onCancel() {}
        };
    }

    /**
     * Puts the app's version name into the text_version view.
     */
    private void showAppVersion() {
        String version = AppUtils.getVersionName(this);
        ((TextView) findViewById(R.id.text_version)).setText(version);
    }

    /**
     * Per the InputFilter contract, returning null keeps the inserted text as typed, and returning
     * a CharSequence replaces it. Only letters and '-' survive. For example, pasting "Jean2" keeps
     * J, e, a, n, drops '2', sets reject, and inserts "Jean" instead.
     */
    private InputFilter createNameFilter() {
        InputFilter nameFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                String allowedSpecialCharactersString = "-";

                String keepOriginal = "";
                StringBuilder sb = new StringBuilder(keepOriginal);

                boolean reject = false;
                // Only the inserted range start..end is scanned. Existing text in dest is not
                // checked again.
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (Character.isLetter(c) || allowedSpecialCharactersString.contains(String.valueOf(c))) {
                        sb.append(c);
                    } else {
                        reject = true;
                    }
                }
                // A string is built and returned only when something was dropped. Otherwise null
                // leaves the input untouched.
                if (reject) {
                    return sb.toString();
                } else {
                    return null;
                }
            }
        };
        return nameFilter;
    }

    /**
     * Same as createNameFilter but it also keeps the space character, for compound first and last
     * names. For example, "Marie-Anne 2" becomes "Marie-Anne " because only the '2' is dropped.
     */
    private InputFilter createNameWithSpaceFilter() {
        InputFilter nameFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                String allowedSpecialCharactersString = "-";

                String keepOriginal = "";
                StringBuilder sb = new StringBuilder(keepOriginal);

                boolean reject = false;
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    // The rule a character must meet: a letter, '-' or a plain space. Tabs and
                    // other whitespace are rejected.
                    if (Character.isLetter(c) || allowedSpecialCharactersString.contains(String.valueOf(c)) || c == ' ') {
                        sb.append(c);
                    } else {
                        reject = true;
                    }
                }
                if (reject) {
                    return sb.toString();
                } else {
                    return null;
                }
            }
        };
        return nameFilter;
    }

    /**
     * Copies app.account into the form. It runs once from applyAccountState with the data held at
     * start and again on each 404 answer. For accounts without a card uid it first hides the
     * dwelling field and moves the marital field to position 0.
     */
    private void fillFields() {
        if (app.account.getCardUid() == null) {
            dwellingField.setVisibility(View.GONE);
            maritalStatusField.setPosition(0);
        }
        civilityField.setFieldText(app.account.getCivility());
        // Html.fromHtml decodes HTML markup or entities in the stored names. Concatenating with ""
        // turns the returned Spanned into a plain String for the field.
        lastNameField.setFieldText("" + Html.fromHtml(app.account.getLastName()));
        firstNameField.setFieldText("" + Html.fromHtml(app.account.getFirstName()));
        emailField.setFieldText(app.account.getEmail());
        addressField.setFieldText(app.account.getAddress());
        postalCodeField.setFieldText(app.account.getPostalCode());
        cityField.setFieldText(app.account.getCity());
        countryField.setFieldText(app.account.getCountry());
        phoneField.setFieldText(app.account.getPhone());
        mobilePhoneField.setFieldText(app.account.getMobilePhone());
        dwellingField.setFieldText(app.account.getDwelling());
        maritalStatusField.setFieldText(app.account.getMaritalSituation());
        professionField.setFieldText(app.account.getProfession());
        // The count is written before the watcher below is attached. On the first fill, this write
        // therefore does not trigger the child list sync.
        childCountField.setFieldText(String.valueOf(app.account.getChildCount()));
        // Drives the child rows from the count field. Any change marks the form modified, keeps
        // one digit, clamps it to 0..6, then grows or shrinks app.account's children to match and
        // rebuilds the rows.
        childCountField.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                modified = true;
                // Example: the field holds "2" and a new "5" arrives, giving "25". Length 2 makes
                // the first character go, leaving "5". Editing s here runs this watcher again with
                // the shorter text.
                int length = s.length();
                // Keeps only the last typed digit
                if (length > 1) {
                    s.delete(0, 1);
                }
                // An empty field leaves the children alone here. showSaveConfirmation clears them
                // when the count is still empty at save time.
                if (!s.toString().isEmpty()) {
                    int numChild = Integer.parseInt(s.toString());
                    // Out-of-range values are replaced in the field. The replacement re-enters
                    // this watcher with "6" or "0", and that pass does the child sync.
                    if (numChild > 6) {
                        childCountField.getEditText().getEditableText().clear();
                        childCountField.getEditText().getEditableText().append("6");
                    } else if (numChild < 0) {
                        childCountField.getEditText().getEditableText().clear();
                        childCountField.getEditText().getEditableText().append("0");
                    } else {
                        // Example: the account holds 3 children and the user picks 1. The loop
                        // runs for i=3 and i=2, removes the last child twice, and leaves 1.
                        // Picking 3 with 1 child runs i=1 and i=2 and appends two blank Baby
                        // entries. Each step rebuilds every row.
                        if (app.account.getChildren() != null) {
                            if (numChild < app.account.getChildren().length) {
                                for (int i = app.account.getChildren().length; i > numChild; i--) {
                                    app.account.removeLastChild();
                                    refreshBabyViews(app.account.getChildren());
                                }
                            } else if (numChild > app.account.getChildren().length) {
                                for (int i = app.account.getChildren().length; i < numChild; i++) {
                                    app.account.addChild(new Baby());
                                    refreshBabyViews(app.account.getChildren());
                                }
                            }
                        } else {
                             // When the account has no children array yet, numChild blank children
                             // are added one by one.
                             for (int i = 0; i < numChild; i++) {
                                 app.account.addChild(new Baby());
                                 refreshBabyViews(app.account.getChildren());
                             }
                        }
                    }
                }
            }
        });
        (app.account.getOptIn() ? optInYesRadio : optInNoRadio).setChecked(true);
        refreshBabyViews(app.account.getChildren());
        modified = false;
        optInChanged = false;
    }

    private void saveAccount() {
        // Starts from a copy of app.account and overwrites only the fields shown on this form.
        // Anything not set below, such as the child list the rows edited in app.account, keeps
        // whatever the Account copy constructor carries over.
        Account base = new Account(app.account);
        String originalEmail = app.account.getEmail();
        updatedAccount = new Account(app.account);
        updatedAccount.setEmail(emailField.getFieldText());
        updatedAccount.setCivility(civilityField.getFieldText());
        updatedAccount.setFirstName(firstNameField.getFieldText());
        updatedAccount.setLastName(lastNameField.getFieldText());
        updatedAccount.setAddress(addressField.getFieldText());
        updatedAccount.setPostalCode(postalCodeField.getFieldText());
        updatedAccount.setCity(cityField.getFieldText());
        updatedAccount.setCountry(countryField.getFieldText());
        updatedAccount.setPhone(phoneField.getFieldText());
        updatedAccount.setMobilePhone(mobilePhoneField.getFieldText());
        updatedAccount.setDwelling(dwellingField.getFieldText());
        updatedAccount.setMaritalSituation(maritalStatusField.getFieldText());
        // The stored opt-in is true exactly when the yes radio is checked. If neither radio is
        // checked, false is sent.
        updatedAccount.setOptIn(optInYesRadio.isChecked());
        updatedAccount.setProfession(professionField.getFieldText());
        // Newsletter choices come from the newsletter screen's result when one was
        // returned, and otherwise from the current account.
        if (newsletterAccount != null) {
            updatedAccount.setCourseNewsletter(newsletterAccount.isCourseNewsletter());
            updatedAccount.setStoreNewsletter(newsletterAccount.isStoreNewsletter());
        } else {
            updatedAccount.setCourseNewsletter(app.account.isCourseNewsletter());
            updatedAccount.setStoreNewsletter(app.account.isStoreNewsletter());
        }
        // A missing store is sent as retail id 0.
        updatedAccount.setRetailId(retail != null ? retail.getId() : 0);
        // The activity is passed as the callback, so the answer comes back through
        // onRequestResponse as 403 or through onRequestFailed.
        app.requestAccountSync(updatedAccount, this);
    }

    /**
     * A disabled save button is also drawn at half opacity, so its state is visible.
     */
    private void setSaveEnabled(Boolean enabled) {
        if (enabled) {
            saveButton.setAlpha(1.0f);
            saveButton.setEnabled(true);
        } else {
            saveButton.setAlpha(0.5f);
            saveButton.setEnabled(false);
        }
    }

    /**
     * Lists the gender labels and, on a pick, shows the label, sets the Baby as male only for
     * index 1 (the boy label), and stores the Baby back at position in app.account.
     */
    private void showBabyGenderDialog(int position, EditFieldCustom field, Baby baby) {
        AppUtils.hideKeyboard(this, field.getEditText().getWindowToken());
        String[] genderLabels = new String[genders.size()];
        // toArray fills the presized genderLabels array and returns that same array, so both names
        // refer to one array.
        final String[] finalGenderLabels = genders.toArray(genderLabels);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(genderLabels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                try {
                    field.setFieldText(finalGenderLabels[item]);
                    baby.setMale(item == 1);
                    app.account.updateChild(position, baby);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        builder.show();
    }

    /**
     * The picker starts from the date already in the field, or from today when the field is empty.
     * requireNonNull throws if a non-empty text cannot be parsed by AppUtils.parseDate.
     */
    private void showBirthdayPicker(int position, EditText field, Baby baby) {
        Calendar c = Calendar.getInstance();
        String date = field.getText().toString();
        if (!date.isEmpty()) {
            c.setTime(Objects.requireNonNull(AppUtils.parseDate(date)));
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // DatePicker and Calendar both count months from 0, so monthOfYear can be passed
                // straight through. For example, 2 means March.
                newDate.set(year, monthOfYear, dayOfMonth);
                field.setText(dateFormat.format(newDate.getTime()));
                modified = true;
                baby.setBirthday(field.getText().toString());
                app.account.updateChild(position, baby);
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Dates after now cannot be chosen, which keeps birthdays out of the future.
        datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        datePickerDialog.show();
    }

    /**
     * Informational dialog shown when the user backs out of account deletion. Both handlers are
     * empty.
     */
    private void showCancelDeletionDialog() {
        ConfirmDialog dialog = new ConfirmDialog(
                getString(R.string.empty),
                getString(R.string.dialog_desc_cancel_deletion),
                getString(R.string.empty),
                getString(R.string.button_ok),
                this,
                new DialogListener() {
                    @Override
                    public void onPositive() {}
                    @Override
                    public void onCancel() {}
                });
        dialog.show();
    }

    /**
     * Offers counts 0 to 6. Picking one writes the field, which runs the count field's TextWatcher
     * (attached in fillFields), and that watcher resizes the children.
     */
    private void showChildCountDialog() {
        AppUtils.hideKeyboard(this, maritalStatusField.getEditText().getWindowToken());
        String[] counts = {"0", "1", "2", "3", "4", "5", "6"};
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(counts, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                try {
                    childCountField.setFieldText(counts[item]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        builder.show();
    }

    /**
     * Shows the country picker, or requests the list first when it has not been loaded yet. The
     * load callback reopens this method once countries holds entries.
     */
    private void showCountryDialog() {
        AppUtils.hideKeyboard(this, countryField.getEditText().getWindowToken());
        if (countries == null || countries.length == 0) {
            showProgress();
            app.loadCountries(createCountriesCallback());
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(countries, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    try {
                        countryField.setFieldText(countries[item]);
                        // After a country is picked, focus and the keyboard move to the phone
                        // field so entry continues in order.
                        phoneField.getEditText().requestFocus();
                        AppUtils.showKeyboard(PersonalInformationActivity.this, phoneField.getEditText());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Uses whatever the 410 answer has put in dwellings. No load is made here.
     */
    private void showDwellingDialog() {
        AppUtils.hideKeyboard(this, dwellingField.getEditText().getWindowToken());
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] dwellingArray = new String[dwellings.size()];
        final String[] finalDwellings = dwellings.toArray(dwellingArray);
        builder.setItems(dwellingArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                try {
                    dwellingField.setFieldText(finalDwellings[item]);
                    // Focusing the marital field runs its focus listener, which opens the marital
                    // picker right after this one. Together they form a chain: dwelling, then
                    // marital status, then child count.
                    maritalStatusField.getEditText().requestFocus();
                    AppUtils.showKeyboard(PersonalInformationActivity.this, maritalStatusField.getEditText());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.show();
    }

    /**
     * Asks before deleting. Confirming sends the account's names, email and token to
     * app.deleteAccount, whose answer is handled by createDeleteCallback. Declining shows the
     * cancellation notice.
     */
    private void showDeleteAccountDialog() {
        ConfirmDialog dialog = new ConfirmDialog(
                getString(R.string.empty),
                getString(R.string.dialog_desc_delete),
                getString(R.string.button_cancel),
                getString(R.string.button_ok_delete),
                this,
                new DialogListener() {
                    @Override
                    public void onPositive() {
                        showProgress();
                        app.deleteAccount(app.account.getLastName(), app.account.getFirstName(), app.account.getEmail(), app.account.getToken(), createDeleteCallback());
                    }

                    @Override
                    public void onCancel() {
                        showCancelDeletionDialog();
                    }
                });
        dialog.show();
    }

    /**
     * Final notice after a successful deletion. Both handlers are empty, so the screen stays open.
     */
    private void showDeleteConfirmation() {
        ConfirmDialog dialog = new ConfirmDialog(
                getString(R.string.empty),
                getString(R.string.dialog_desc_confirm_deletion),
                getString(R.string.empty),
                getString(R.string.button_ok),
                this,
                new DialogListener() {
                    @Override
                    public void onPositive() {}
                    @Override
                    public void onCancel() {}
                });
        dialog.show();
    }

    /**
     * Opens an input dialog whose entry goes to changeEmail. The passed view is not used.
     */
    private void showEmailDialog(View v) {
        InputDialog dialog = new InputDialog(
                this,
                getString(R.string.email_modification),
                getString(R.string.email_modification_message),
                (dialog1, newEmail) -> changeEmail(dialog1, newEmail));
        dialog.show();
    }

    /**
     * The logout event is logged as soon as the dialog opens, before the user answers. Confirming
     * resets the app state, returns to MainActivity with a "deco" extra, and closes this screen.
     */
    private void showLogoutDialog() {
        AnalyticsTracker.trackEvent("11", "espace_u::deconnecter", TrackingValues.NavigationSource.action);
        ConfirmDialog dialog = new ConfirmDialog(
                getString(R.string.TextDoYouWantDisconnectTitle),
                getString(R.string.TextDoYouWantDisconnect),
                getString(R.string.button_cancel),
                getString(R.string.TextDeconnexionButton),
                PersonalInformationActivity.this,
                new DialogListener() {
                    @Override
                    public void onPositive() {
                        app.resetAndRefresh();
                        Intent intentMainActivity = new Intent(PersonalInformationActivity.this, MainActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing
                        // MainActivity in the task instead of stacking a new one on top.
                        intentMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intentMainActivity.putExtra("deco", true);
                        startActivity(intentMainActivity);
                        applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                        finish();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
        dialog.show();
    }

    /**
     * Marital-status picker fed by the 411 list. A pick moves focus to the child count field,
     * whose focus listener opens the count picker.
     */
    private void showMaritalDialog() {
        AppUtils.hideKeyboard(this, maritalStatusField.getEditText().getWindowToken());
        String[] situations = new String[maritalStatuses.size()];
        final String[] finalSituations = maritalStatuses.toArray(situations);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(situations, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                try {
                    maritalStatusField.setFieldText(finalSituations[item]);
                    childCountField.getEditText().requestFocus();
                    AppUtils.showKeyboard(PersonalInformationActivity.this, childCountField.getEditText());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.show();
    }

    /**
     * Profession picker with lazy loading. It requests the list while professions is null or
     * empty, and the load callback reopens it.
     */
    private void showProfessionDialog() {
        AppUtils.hideKeyboard(this, maritalStatusField.getEditText().getWindowToken());
        if (professions == null || professions.size() == 0) {
            showProgress();
            app.loadProfessions(createProfessionsCallback());
        } else {
            String[] profession = new String[professions.size()];
            final String[] finalProfessions = professions.toArray(profession);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(profession, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    try {
                        professionField.setFieldText(finalProfessions[item]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Shows the save-or-discard dialog. backPressed is true when called from onBackPressed, so a
     * cancel there also leaves the screen. Confirming runs the checks in order and, if they pass,
     * opens the ConfirmRequestDialog that leads to saveAccount.
     */
    private void showSaveConfirmation(boolean backPressed) {
        AnalyticsTracker.trackEvent("11", "espace_u::infosperso::modifier", TrackingValues.NavigationSource.action);
        AnalyticsTracker.trackScreen("espace_u::infosperso::popup_validation", "11");
        ConfirmDialog dialog = new ConfirmDialog(
                getString(R.string.attention),
                getString(R.string.popupenregistrermodifications),
                getString(R.string.button_cancel),
                getString(R.string.button_enregistrer),
                this,
                new DialogListener() {
                    @Override
                    public void onPositive() {
                        // Empty phone numbers are accepted. A non-empty landline or mobile number
                        // must pass its validator, and the first failure stops the save with a
                        // message.
                        if (!phoneField.getFieldText().isEmpty() && !AppUtils.isValidPhone(phoneField.getFieldText())) {
                            showMessage("", getString(R.string.TxtPhoneFormatIncorrect));
                            return;
                        }
                        if (!mobilePhoneField.getFieldText().isEmpty() && !AppUtils.isValidMobile(mobilePhoneField.getFieldText())) {
                            showMessage("", getString(R.string.TxtMobilePhoneFormatIncorrect));
                            return;
                        }
                        // An empty count clears every child and the rows, so hasChildrenInfo is
                        // judged on an empty list.
                        if (childCountField.getEditText().getText().toString().isEmpty()) {
                            app.account.clearChildren();
                            refreshBabyViews(app.account.getChildren());
                        }
                        // Saving continues to the confirmation popup only when the account's children
                        // info is complete. Otherwise the user gets an alert and nothing is sent.
                        if (app.account.hasChildrenInfo()) {
                            new ConfirmRequestDialog(PersonalInformationActivity.this, createPopupListener()).show();
                        } else {
                            showMessage("", getString(R.string.TxtChildrenEmpty));
                        }
                    }
                    @Override
                    public void onCancel() {
                        AnalyticsTracker.trackEvent("11", "espace_u::infosperso::annuler_modification", TrackingValues.NavigationSource.action);
                        // A cancel after a back press closes the screen without saving. A cancel
                        // from the save button keeps the user on the form.
                        if (backPressed) finish();
                    }
                });
        dialog.show();
    }

    /**
     * Enables saving only when civility is one of the three labels, first name, last name,
     * address, city and postal code are filled, the postal code passes FormValidator, and address,
     * country and city contain no '@'. Country may be empty and phones are not checked here.
     */
    private void updateSaveButton() {
        String[] civilities = {
                getString(R.string.labelM),
                getString(R.string.labelMme),
                getString(R.string.labelMlle)
        };
        List<String> stockArr = new ArrayList<>(Arrays.asList(civilities));
        // The check includes the third civility label, which the civility picker does not offer. A
        // value already stored with that label still passes.
        if (!civilityField.getFieldText().isEmpty() && stockArr.contains(civilityField.getFieldText()) && !firstNameField.getFieldText().isEmpty() && !lastNameField.getFieldText().isEmpty() && !addressField.getFieldText().isEmpty() && !cityField.getFieldText().isEmpty() && !postalCodeField.getFieldText().isEmpty() && FormValidator.isValidPostalCode(postalCodeField.getFieldText()) && !addressField.getFieldText().contains("@") && !countryField.getFieldText().contains("@") && !cityField.getFieldText().contains("@")) {
            setSaveEnabled(true);
        } else {
            setSaveEnabled(false);
        }
    }

    /**
     * Same conditions as updateSaveButton, returned as a boolean for onBackPressed.
     */
    private boolean isFormValid() {
        String[] civilities = {
                getString(R.string.labelM),
                getString(R.string.labelMme),
                getString(R.string.labelMlle)
        };
        List<String> stockArr = new ArrayList<>(Arrays.asList(civilities));
        if (!civilityField.getFieldText().isEmpty() && stockArr.contains(civilityField.getFieldText()) && !firstNameField.getFieldText().isEmpty() && !lastNameField.getFieldText().isEmpty() && !addressField.getFieldText().isEmpty() && !cityField.getFieldText().isEmpty() && !postalCodeField.getFieldText().isEmpty() && FormValidator.isValidPostalCode(postalCodeField.getFieldText()) && !addressField.getFieldText().contains("@") && !countryField.getFieldText().contains("@") && !cityField.getFieldText().contains("@")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            emailField.setFieldText(app.account.getEmail());
        }
        if (requestCode == 101 && resultCode == RESULT_OK) {
            try {
                // The picked store arrives as a serialized HashMap and is shown in the same
                // three-line format as the 305 answer. Any exception here, for example with a
                // missing intent, is swallowed and leaves retail and the label unchanged.
                retail = new Retail((HashMap) data.getSerializableExtra("retail"));
                favStoreButton.setTextViewTitle(retail.getName() + "\n" + retail.getAddress() + "\n" + retail.getPostalCode() + " " + retail.getCity());
                modified = true;
            } catch (Exception e) {
            }
        }
        if (requestCode == 102 && resultCode == RESULT_OK) {
            try {
                // A result without an "account" extra resets newsletterAccount to null, so saving
                // falls back to app.account's newsletter flags.
                if (data.hasExtra("account")) {
                    newsletterAccount = new Account((HashMap) data.getSerializableExtra("account"));
                } else {
                    newsletterAccount = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (requestCode == 103 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_personal_information);
        AnalyticsTracker.trackScreen("espace_u::infosperso", "11");
        dwellings = new ArrayList<>();
        // Both list loads start before any picker can open. Their answers arrive as 410 and 411
        // and fill the lists that were just created empty.
        app.loadDwellings(this);
        maritalStatuses = new ArrayList<>();
        app.loadMaritalSituations(this);
        genders = new ArrayList<>();
        genders.add(getString(R.string.TextFille));
        genders.add(getString(R.string.TextGarcon));
        optInYesRadio = findViewById(R.id.radio_yes_opt_in);
        optInNoRadio = findViewById(R.id.radio_no_opt_in);
        // Any change to the yes radio, including one made in code, marks the form modified and
        // records the tag with "true" or "false". Example: checking the no radio unchecks yes,
        // which runs this listener with b=false, so the tag then holds "false".
        optInYesRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                modified = true;
                String status = b ? "true" : "false";
                optInTrackingTag = "espace_u::infosperso::" + status + "_optinsms+";
                optInChanged = true;
                if (b) optInNoRadio.setChecked(false);
            }
        });
        // The two radios are kept exclusive by hand: each one unchecks the other when it becomes
        // checked.
        optInNoRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) optInYesRadio.setChecked(false);
            }
        });
        showAppVersion();
        newslettersLayout = findViewById(R.id.layoutNewsletters);

        backButtonLayout = findViewById(R.id.RelativeLayoutBtnBack);
        backButtonLayout.setVisibility(View.VISIBLE);
        infoPersoButtonLayout = findViewById(R.id.relativeLayoutBtnInfoPerso);
        infoPersoButtonLayout.setVisibility(View.GONE);

        personalInfoLayout = findViewById(R.id.linearLayoutPersonalInfo);
        personalInfoLayout.setVisibility(View.GONE);

        // These buttons share onClick(View), which branches on the view id.
        findViewById(R.id.buttonDeco).setOnClickListener(this);
        findViewById(R.id.buttonMentionsLegales).setOnClickListener(this);
        findViewById(R.id.buttonSeePersoData).setOnClickListener(this);
        findViewById(R.id.buttonSeeCookies).setOnClickListener(this);
        findViewById(R.id.buttonSeeCgu).setOnClickListener(this);
        findViewById(R.id.buttonDeleteAccount).setOnClickListener(this);

        dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
        modifInfoTextView = findViewById(R.id.textViewModifInfo);

        civilityField = findViewById(R.id.PersInfoCivility);
        civilityField.setOnTextChangedListener(this);
        firstNameField = findViewById(R.id.PersInfoFirstName);
        // One filter instance serves both name fields. It keeps no state between calls, so sharing
        // it is harmless.
        InputFilter filter = createNameWithSpaceFilter();
        firstNameField.getEditText().setFilters(new InputFilter[]{filter});
        firstNameField.setOnTextChangedListener(this);
        lastNameField = findViewById(R.id.PersInfoLastName);
        lastNameField.getEditText().setFilters(new InputFilter[]{filter});
        lastNameField.setOnTextChangedListener(this);
        birthdayField = findViewById(R.id.PersInfoBirthday);
        birthdayField.setVisibility(View.GONE);

        addressField = findViewById(R.id.PersInfoAdress);
        addressField.setOnTextChangedListener(new EditFieldCustom.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                modified = true;
                updateSaveButton();
            }
        });
        postalCodeField = findViewById(R.id.PersInfoPostalCode);
        // setFilters replaces the field's filter array, so the postal code is capped at 5
        // characters with no other filter.
        postalCodeField.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        postalCodeField.setOnTextChangedListener(new EditFieldCustom.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                modified = true;
                updateSaveButton();
            }
        });
        cityField = findViewById(R.id.PersInfoCity);
        cityField.setOnTextChangedListener(new EditFieldCustom.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                modified = true;
                updateSaveButton();
            }
        });
        countryField = findViewById(R.id.PersInfoCountry);
        countryField.setOnTextChangedListener(new EditFieldCustom.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                modified = true;
                updateSaveButton();
            }
        });
        // Phone edits only mark the form modified. Phones play no part in updateSaveButton and are
        // checked in showSaveConfirmation instead.
        phoneField = findViewById(R.id.PersInfoPhone);
        phoneField.setOnTextChangedListener(new EditFieldCustom.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                modified = true;
            }
        });
        mobilePhoneField = findViewById(R.id.PersInfoMobilePhone);
        mobilePhoneField.setOnTextChangedListener(new EditFieldCustom.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                modified = true;
            }
        });
        dwellingField = findViewById(R.id.PersInfoDwelling);
        dwellingField.setOnTextChangedListener(new EditFieldCustom.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                modified = true;
                updateSaveButton();
            }
        });
        maritalStatusField = findViewById(R.id.PersInfoMaritSitua);
        maritalStatusField.setOnTextChangedListener(new EditFieldCustom.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                modified = true;
                updateSaveButton();
            }
        });
        professionField = findViewById(R.id.PersInfoProfession);
        professionField.setOnTextChangedListener(new EditFieldCustom.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                modified = true;
                updateSaveButton();
            }
        });
        emailField = findViewById(R.id.PersInfoEmail);
        // The email field is changed through the email dialog opened from its surrounding layout.
        findViewById(R.id.layoutEmailListener).setOnClickListener((v) -> showEmailDialog(v));

        newsletterButton = findViewById(R.id.BtnListCustomModifyNewsletter);
        favStoreButton = findViewById(R.id.BtnListCustomChooseFavStore);
        acceptNotifButton = findViewById(R.id.BtnListCustomAcceptNotif);
        saveButton = findViewById(R.id.BtnSave);
        saveButton.setOnClickListener(this);
        backButtonLayout.setOnClickListener(this);
        acceptNotifButton.setOnClickListener(this);
        newsletterButton.setOnClickListener(this);
        favStoreButton.setOnClickListener(this);

        // The civility picker offers two labels, while updateSaveButton and isFormValid accept a
        // third.
        String[] civilities = {
                getString(R.string.labelM),
                getString(R.string.labelMme)
        };
        final ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, civilities);
        final String[] finalCivilities = civilities;
        // With focus disabled, a single tap comes through as a click and opens the picker, and no
        // keyboard appears.
        civilityField.getEditText().setFocusable(false);
        civilityField.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(PersonalInformationActivity.this)
                        .setTitle(getString(R.string.TextLabelCivility))
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                civilityField.setFieldText(finalCivilities[i].toString());
                                dialogInterface.dismiss();
                            }
                        })
                        .create().show();
            }
        });
        // Picker fields share one pattern: TYPE_NULL blocks typing, the focus listener opens the
        // dialog on the first tap, and the click listener opens it on later taps.
        countryField.getEditText().setInputType(InputType.TYPE_NULL);
        countryField.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) showCountryDialog();
            }
        });
        countryField.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountryDialog();
            }
        });
        dwellingField.getEditText().setInputType(InputType.TYPE_NULL);
        dwellingField.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) showDwellingDialog();
            }
        });
        dwellingField.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDwellingDialog();
            }
        });
        maritalStatusField.getEditText().setInputType(InputType.TYPE_NULL);
        maritalStatusField.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) showMaritalDialog();
            }
        });
        maritalStatusField.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMaritalDialog();
            }
        });
        professionField.getEditText().setInputType(InputType.TYPE_NULL);
        professionField.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) showProfessionDialog();
            }
        });
        professionField.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProfessionDialog();
            }
        });
        // childCountField is bound only here, after the other fields. fillFields uses it, so
        // applyAccountState has to stay below this line.
        childCountField = findViewById(R.id.PersInfoNumChild);
        childCountField.getEditText().setInputType(InputType.TYPE_NULL);
        childCountField.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) showChildCountDialog();
            }
        });
        childCountField.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChildCountDialog();
            }
        });

        babyLayout = findViewById(R.id.layout_baby);

        // Fills the form and requests fresh account details. This must stay last in onCreate.
        applyAccountState();
    }

    @Override
    public void onBackPressed() {
        if ((!modified && newsletterAccount == null) || !isFormValid()) {
            finish();
            return;
        }
        showSaveConfirmation(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.RelativeLayoutBtnBack:
                onBackPressed();
                break;
            case R.id.buttonDeco:
                showLogoutDialog();
                break;
            case R.id.buttonMentionsLegales:
                startActivity(new Intent(this, MentionsLegalesWebviewActivity.class));
                applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                break;
            case R.id.buttonSeePersoData:
                startActivity(new Intent(this, PersoDataWebViewActivity.class));
                applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                break;
            case R.id.buttonSeeCookies:
                startActivity(new Intent(this, CookiesWebViewActivity.class));
                applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
                break;
            case R.id.buttonSeeCgu:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.Url_CGU))));
                break;
            case R.id.buttonDeleteAccount:
                showDeleteAccountDialog();
                break;
            case R.id.BtnSave:
                // Before confirming, the postal code is run through
                // FormValidator.correctPostalCode for the chosen country. The field is rewritten
                // only when the corrected value differs, so its change listener fires only on a
                // real correction.
                if (!postalCodeField.getFieldText().equals(FormValidator.correctPostalCode(countryField.getFieldText(), postalCodeField.getFieldText()))) {
                    String newPostalCode = FormValidator.correctPostalCode(countryField.getFieldText(), postalCodeField.getFieldText());
                    postalCodeField.setFieldText(newPostalCode);
                }
                showSaveConfirmation(false);
                break;
            case R.id.BtnListCustomAcceptNotif:
                openAppSettings(this);
                break;
            case R.id.BtnListCustomChooseFavStore:
                openChooseFavStore();
                break;
            case R.id.BtnListCustomModifyNewsletter:
                openNewsletterSubscription();
                break;
            case R.id.BtnListCustomModifyPassword:
                showPasswordDialog();
                break;
            // Ids not handled here go to BaseActivity's onClick.
            default:
                super.onClick(view);
        }
    }

    @Override
    public void onRequestFailed(int requestCode, int statusCode, String message, int extraCode, Object extra) {
        AppLogger.log("debug", message);
        hideProgress();
        showMessage("", message);
    }

    @Override
    public boolean onRequestResponse(int requestCode, Object response, int extraCode) {
        // Answers arrive asynchronously, so anything that lands after the screen started finishing
        // is dropped instead of touching views.
        if (isFinishing() || isDestroyed()) return false;
        ExtraMap object;
        switch (requestCode) {
            // Account details loaded
            case 404:
                app.setAccountFromResponse(response);
                fillFields();
                modified = false;
                // The store is fetched with the account's retail id turned into text. Its answer
                // arrives as 305 and hides the progress shown in applyAccountState.
                app.fetchRetail(String.valueOf(app.account.getRetailId()), this);
                break;
            // Favourite store details loaded
            case 305:
                hideProgress();
                // The store label has three lines: name, then address, then postal code and city.
                retail = new Retail((ExtraMap) response);
                favStoreButton.setTextViewTitle(retail.getName() + "\n" + retail.getAddress() + "\n" + retail.getPostalCode() + " " + retail.getCity());
                break;
            // Account updated
            case 403:
                hideProgress();
                // The server's answer replaces app.account, and the current store becomes
                // app.retail and is saved. The success dialog cannot be cancelled, and its action
                // closes the screen.
                app.setAccountFromResponse(response);
                app.retail = retail;
                app.saveRetail();
                hideProgress();
                MessageDialog dialog = new MessageDialog(this, "", getResources().getString(R.string.updateOK), new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
                // Both change markers are cleared so the closing screen does not ask to save
                // again.
                modified = false;
                newsletterAccount = null;
                break;
            // Dwelling types loaded
            case 410:
                object = (ExtraMap) response;
                Object[] accommodations = object.getArray("dwelling");
                // Each list is cleared before filling, so a repeated answer does not duplicate
                // entries. A missing array leaves the list empty.
                dwellings.clear();
                if (accommodations != null) {
                    for (int i = 0; i < accommodations.length; i++) {
                        dwellings.add((String) accommodations[i]);
                    }
                }
                break;
            // Marital situations loaded
            case 411:
                object = (ExtraMap) response;
                Object[] maritals = object.getArray("marital_situation");
                maritalStatuses.clear();
                if (maritals != null) {
                    for (int i = 0; i < maritals.length; i++) {
                        maritalStatuses.add((String) maritals[i]);
                    }
                }
        }
        return false;
    }

    /**
     * Request code 101 is the one onActivityResult reads as a picked store.
     */
    public void openChooseFavStore() {
        Intent intent = new Intent(this, ChooseFavStoreActivity.class);
        startActivityForResult(intent, 101);
    }

    /**
     * Request code 102 is the one onActivityResult reads as a newsletter result.
     */
    public void openNewsletterSubscription() {
        Intent intent = new Intent(this, NewsletterSubscriptionActivity.class);
        startActivityForResult(intent, 102);
    }

    /**
     * Opens an input dialog whose entry goes to changePassword.
     */
    public void showPasswordDialog() {
        InputDialog dialog = new InputDialog(
                this,
                getString(R.string.password_modification),
                getString(R.string.password_modification_message),
                (dialog1, newPassword) -> changePassword(dialog1, newPassword));
        dialog.show();
    }

    /**
     * Opens the system details page for this app through a "package:" URI. If no activity handles
     * that intent, it falls back to the general application settings list.
     */
    public void openAppSettings(Context context) {
        final String appPackageName = context.getApplicationContext().getPackageName();
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + appPackageName));
            context.startActivity(intent);

        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
    }

    @Override
    public void onTextChanged(String text) {
        modified = true;
        updateSaveButton();
    }

    /**
     * Rebuilds every child row from scratch, each row at its index, and hides the container when
     * there are no children. createBabyView reads the Baby from app.account, not from this array,
     * so callers pass the account's own children.
     */
    public void refreshBabyViews(Object[] children) {
        babyLayout.removeAllViews();
        if (children != null && children.length > 0) {
            for (int i = 0; i < children.length; i++) {
                babyLayout.addView(createBabyView(i));
            }
            babyLayout.setVisibility(View.VISIBLE);
        } else {
            babyLayout.setVisibility(View.GONE);
        }
    }
}
