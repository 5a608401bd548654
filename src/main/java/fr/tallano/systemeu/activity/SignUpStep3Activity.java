/*
 * Third sign-up screen, which collects civility, names, birth date, address, postal code, city and
 * country into an Account rebuilt from the intent extras. Every registered field calls
 * onTextChanged, which reruns validateForm, and that method enables or disables the Next button.
 * Birth date and country are chosen from dialogs rather than typed, and the country list is
 * fetched on first use and then cached in countries. Next copies the fields into account and
 * starts SignUpStep4Activity with the account and the AP_PIN extra. When a remoteCard extra is
 * present, the fields are prefilled and the identity fields are locked.
 */
package fr.tallano.systemeu.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import d1.TrackingValues;

import d3.Account;
import model.RemoteCard;

import b3.CallbackListener;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.component_custom.EditFieldCustom;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import base.BaseActivity;

import o4.ExtraMap;

import z2.AnalyticsTracker;
import z2.AppUtils;
import z2.FormValidator;

public class SignUpStep3Activity extends BaseActivity implements EditFieldCustom.TextChangeListener{

    private RelativeLayout backButtonLayout;
    private LinearLayout personalInfoLayout;
    private RelativeLayout infoPersoButtonLayout;
    /**
     * Set only when the intent carries a "remoteCard" extra; its values prefill the form.
     */
    RemoteCard remoteCard;
    /**
     * Rebuilt in onCreate from the serialized map in the "account" extra; the Next handler writes
     * the form values into this instance and forwards it.
     */
    Account account;
    private Button nextButton;
    private EditFieldCustom civility;
    private EditFieldCustom lastName;
    private EditFieldCustom firstName;
    private EditFieldCustom birthday;
    private EditFieldCustom address;
    private EditFieldCustom postalCode;
    private EditFieldCustom city;
    private EditFieldCustom country;
    private SimpleDateFormat dateFormat;
    private DatePickerDialog datePickerDialog;
    /**
     * Starts as the dialog's initial selection and is then replaced by each date the user picks,
     * clamped to maxBirthDate.
     */
    Calendar birthDateDefault;
    Calendar maxBirthDate;
    /**
     * Stays empty unless the intent carries "AP_PIN"; it is passed on to step 4 unchanged.
     */
    private String apPin = "";
    /**
     * Null or empty until the countries request succeeds; showCountryPicker treats both states as
     * "not loaded".
     */
    private String[] countries;

    /**
     * The BaseActivity update hooks below have no work to do on this screen and are left empty.
     */
    @Override
    public void onScanDataUpdated() {

    }

    @Override
    public void onListDataUpdated() {

    }

    @Override
    public void onNewsUpdated() {

    }

    @Override
    public void onCatalogueUpdated() {

    }

    @Override
    public void onShoppingListsLoaded() {

    }

    @Override
    public void refreshHeader() {

    }

    /**
     * Runs on every text change of any registered field, so the button state always reflects the
     * current contents of the whole form.
     */
    private void validateForm() {
        Boolean isFormValid = true;
        // Accepts three labels, while the civility dialog in onCreate offers only the first two.
        String[] civilities = {getString(R.string.labelM), getString(R.string.labelMme), getString(R.string.labelMlle)};
        // Country is checked only for '@', so an empty country still passes; names are limited to
        // 100 characters and the birth date must parse as complete and adult in FormValidator.
        if (civility.getFieldText().isEmpty() || !Arrays.asList(civilities).contains(civility.getFieldText()) ||
                firstName.getFieldText().isEmpty() || firstName.getFieldText().length() > 100 ||
                lastName.getFieldText().isEmpty() || lastName.getFieldText().length() > 100 ||
                birthday.getFieldText().isEmpty() || address.getFieldText().isEmpty() ||
                city.getFieldText().isEmpty() || postalCode.getFieldText().isEmpty() ||
                !FormValidator.isValidPostalCode(postalCode.getFieldText()) ||
                address.getFieldText().contains("@")||
                city.getFieldText().contains("@")||
                country.getFieldText().contains("@") ||
                !FormValidator.isCompleteDate(birthday.getFieldText()) || !FormValidator.isAdult(birthday.getFieldText())) {
            isFormValid = false;
            // The age warning appears only when the date is complete but under age, so an empty or
            // partial date fails silently. Because this check runs on every edit, the warning
            // reappears with each keystroke in any field while the date stays under age.
            if ( FormValidator.isCompleteDate(birthday.getFieldText()) && !FormValidator.isAdult(birthday.getFieldText())){
                showMessage("Attention", "La majorité est requise");
            }
        }

        setSubmitEnabled(isFormValid);
    }

    /**
     * Callback for app.loadCountries: hides the progress shown by showCountryPicker, copies the
     * "pays" array into countries, and reopens the picker.
     */
    private CallbackListener createCountriesCallback(){
        return new CallbackListener() {
            @Override
            public boolean onRequestResponse(final int reqId, Object resultObj, int extraCode) {
                hideProgress();
                ExtraMap data = (ExtraMap)resultObj;
                Object[] countriesValues = data.getArray("pays");
                // Each element is cast to String, so the response array must contain only strings.
                countries = new String[countriesValues.length];
                for (int i = 0; i < countriesValues.length; i++) {
                    countries[i] = (String) countriesValues[i];

                }
                // An empty response leaves countries empty and opens no picker, so the next tap on
                // the field triggers a new request.
                if (countries.length > 0) {
                    showCountryPicker();
                }
                // Returns false for every response.
                return false;
            }

            @Override
            public void onRequestFailed(final int reqId, int statusCode, final String error, final int extraCode, Object extra) {
                hideProgress();
                // The failure text is shown with an empty title, and countries keeps its previous
                // state, so a later tap retries the request.
                showMessage("", error);
            }
        };
    }

    /**
     * Besides disabling the button, this dims it to half opacity so the user can see it is
     * inactive.
     */
    private void setSubmitEnabled(Boolean isFormValid) {
        if (isFormValid) {
            nextButton.setAlpha(1.0f);
            nextButton.setEnabled(true);
        } else {
            nextButton.setAlpha(0.5f);
            nextButton.setEnabled(false);
        }
    }

    /**
     * The keyboard is hidden first because the field is reached through focus and clicks. The
     * first call starts a network load, and the callback calls back here once countries is filled.
     */
    private void showCountryPicker() {
        AppUtils.hideKeyboard(this, country.getEditText().getWindowToken());
        if (countries == null || countries.length == 0) {
            showProgress();
            app.loadCountries(createCountriesCallback());
        } else {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setItems(countries, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The index which maps straight into countries, because the dialog was
                        // built from that same array.
                        country.setFieldText(countries[which]);
                        country.getEditText().requestFocus();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            alertDialogBuilder.show();
        }
    }


    @Override
    public void onTextChanged(String fieldText) {

        validateForm();
    }


    /**
     * Back and skip return early and start their own navigation. The default case ignores unknown
     * views. The remaining cases fall through to the shared startActivity with the right-slide
     * transition.
     */
    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.RelativeLayoutBtnBack:
                onBackPressed();
                return;
            case R.id.textLogin:
                intent = new Intent(this, LoginActivity.class);
                break;

            case R.id.BtnNext:

                //Analytics
                AnalyticsTracker.trackEvent("11", "creation_compte::etape3::valider", TrackingValues.NavigationSource.navigation);
                intent = new Intent(this, SignUpStep4Activity.class);
                // The value is normalized against the selected country before saving, and the
                // field is rewritten only when the normalized value differs, so an unchanged code
                // triggers no extra text-change event.
                if (!postalCode.getFieldText().equals(FormValidator.correctPostalCode(country.getFieldText(), postalCode.getFieldText()))) {
                    postalCode.setFieldText(FormValidator.correctPostalCode(country.getFieldText(), postalCode.getFieldText()));
                }
                account.setCivility(civility.getFieldText());
                account.setFirstName(firstName.getFieldText());
                account.setLastName(lastName.getFieldText());
                account.setBirthday(birthday.getFieldText());
                account.setAddress(address.getFieldText());
                account.setPostalCode(postalCode.getFieldText());
                account.setCity(city.getFieldText());
                account.setCountry(country.getFieldText());
                // The Account instance is put into the intent as an extra; step 4 reads it back
                // under "account".
                intent.putExtra("account", account);
                intent.putExtra("AP_PIN",apPin);
                break;

            case R.id.textForgot:
                intent = new Intent(this, ForgotPasswordActivity.class);
                break;

            case R.id.textSkip:
                // Skip enters the main screen as a guest with no transition animation (0, 0),
                // unlike the other targets.
                intent = new Intent(this, MainActivity.class);
                intent.putExtra("guest", true);
                startActivity(intent);
                applyTransition(0, 0);
                return;

            default:
                return;
        }

        startActivity(intent);
        applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_signup_step3);

        //Analytics
        AnalyticsTracker.trackScreen("espace_u::creation_compte::etape3_infosperso", "11");
        backButtonLayout = findViewById(R.id.RelativeLayoutBtnBack);
        backButtonLayout.setVisibility(View.VISIBLE);
        backButtonLayout.setOnClickListener(this);
        infoPersoButtonLayout = findViewById(R.id.relativeLayoutBtnInfoPerso);
        infoPersoButtonLayout.setVisibility(View.GONE);
        personalInfoLayout = findViewById(R.id.linearLayoutPersonalInfo);
        // The personal-info section and its button are hidden during sign-up.
        personalInfoLayout.setVisibility(View.GONE);
        // Pattern dd/MM/yyyy gives a two-digit day, then a two-digit month, then a four-digit
        // year, separated by slashes. It produces the text shown in the birthday field.
        dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
        nextButton = findViewById(R.id.BtnNext);
        nextButton.setOnClickListener(this);
        // The button starts disabled because no field has been validated yet.
        setSubmitEnabled(false);
        if(getIntent().hasExtra("account")){
            account = new Account((HashMap<String, Object>) getIntent().getSerializableExtra("account"));
        }

        civility = findViewById(R.id.PersInfoCivility);
        civility.setOnTextChangedListener(this);
        final String[] civilities = {getString(R.string.labelM), getString(R.string.labelMme)};
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,civilities);
        // The field cannot take focus, so no keyboard appears and a tap goes to the click
        // listener, which opens the dialog.
        civility.getEditText().setFocusable(false);
        civility.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(SignUpStep3Activity.this)
                        .setTitle(getString(R.string.TextLabelCivility))
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                civility.setFieldText(civilities[which].toString());
                                dialog.dismiss();
                            }
                        })
                        .create();
                dialog.show();
            }
        });
        // For each character of source from start to end, the filter keeps letters, '-' and ' '.
        // It drops a hyphen at source index 0 or after another hyphen, and does the same for a
        // space. It returns null (accept as typed) when nothing was removed, otherwise the
        // filtered text. Example: source "a--b" keeps 'a', keeps the first '-', drops the second,
        // keeps 'b', and returns "a-b". Checks look only at source, not at the existing text in
        // dest.
        InputFilter nameFilter = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                boolean keepOriginal = true;
                String filtered = "";
                for (int i = start; i < end; i++) {
                    if (Character.isLetter(source.charAt(i)) || source.charAt(i) == '-' || source.charAt(i) == ' ') {
                        if (source.charAt(i)=='-' && (i==0 || ( source.length()>1 && source.charAt(i-1) =='-')) ){
                            filtered += "";
                            keepOriginal = false;

                        }else{
                            filtered += source.charAt(i);
                        }
                        if (source.charAt(i) ==' ' && (i==0 || ( source.length()>1 && source.charAt(i-1) ==' '))){
                            // The space was appended just above, so the last character is removed
                            // again to drop it.
                            filtered = filtered.substring(0, filtered.length() - 1);
                            keepOriginal = false;
                        }
                    } else {
                        filtered += "";
                        keepOriginal = false;
                    }
                }
                if (keepOriginal)
                    return null;
                else {
                    return filtered;
                }

            }
        };

        lastName = findViewById(R.id.PersInfoLastName);
        lastName.setOnTextChangedListener(this);

        firstName = findViewById(R.id.PersInfoFirstName);
        firstName.setOnTextChangedListener(this);
        lastName.getEditText().setFilters(new InputFilter[]{nameFilter});
        firstName.getEditText().setFilters(new InputFilter[]{nameFilter});
        birthday = findViewById(R.id.PersInfoBirthday);
        birthday.setOnTextChangedListener(this);
        // With TYPE_NULL and no focus, no keyboard appears; the text can only come from the date
        // picker or a remoteCard prefill.
        birthday.getEditText().setInputType(InputType.TYPE_NULL);
        birthday.getEditText().setFocusable(false);

        birthday.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show();
            }
        });
        address = findViewById(R.id.PersInfoAddress);
        address.setOnTextChangedListener(this);

        postalCode = findViewById(R.id.PersInfoPostalCode);
        postalCode.setOnTextChangedListener(this);
        // The length filter caps the postal code at five characters on input. FormValidator then
        // judges its format.
        postalCode.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});

        city = findViewById(R.id.PersInfoCity);
        city.setOnTextChangedListener(this);

        country = findViewById(R.id.PersInfoCountry);

        // The date picker's initial selection is the first of January 1980. Calendar months are
        // zero-based, so 0 is January.
        birthDateDefault = Calendar.getInstance();
        birthDateDefault.set(Calendar.DAY_OF_MONTH,1);
        birthDateDefault.set(Calendar.MONTH,0);
        birthDateDefault.set(Calendar.YEAR,1980);

        maxBirthDate = Calendar.getInstance();
        // The limit is eighteen years before now, on the same month, day and time of day, and it
        // serves as the latest birth date the picker allows.
        maxBirthDate.set(Calendar.YEAR,maxBirthDate.get(Calendar.YEAR) - 18);
        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, monthOfYear, dayOfMonth);
                // A date later than maxBirthDate is replaced by maxBirthDate itself, so the field
                // never shows a birth date under eighteen years.
                if (calendar.after(maxBirthDate)) {
                    birthDateDefault = maxBirthDate;
                }else{
                    birthDateDefault = calendar;
                }
                birthday.setFieldText(dateFormat.format(birthDateDefault.getTime()));
            }
        },
                birthDateDefault.get(Calendar.YEAR), // Initial year selection
                birthDateDefault.get(Calendar.MONTH), // Initial month selection
                birthDateDefault.get(Calendar.DAY_OF_MONTH) // Inital day selection
        );
        // The picker's upper bound also blocks dates less than eighteen years ago in the picker
        // UI.
        datePickerDialog.getDatePicker().setMaxDate(maxBirthDate.getTimeInMillis());
        // The textUpdate view is made visible on this screen.
        findViewById(R.id.textUpdate).setVisibility(View.VISIBLE);
        // The country field takes no typed input: both gaining focus and a click open
        // showCountryPicker.
        country.getEditText().setInputType(InputType.TYPE_NULL);
        country.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) showCountryPicker();
            }
        });
        country.setOnTextChangedListener(this);
        country.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryPicker();
            }
        });
        if(getIntent().hasExtra("AP_PIN")){
            apPin = getIntent().getStringExtra("AP_PIN");
        }
        if(getIntent().hasExtra("remoteCard")){
            remoteCard = new RemoteCard((HashMap<String, Object>) getIntent().getSerializableExtra("remoteCard"));
            // The card's civility, names and birth date are copied in, disabled and recolored so
            // they cannot be changed. Address, postal code, city and country are prefilled but
            // remain editable, with their labels set.
            civility.setFieldText(remoteCard.getCivility());
            civility.getEditText().setEnabled(false);
            civility.getEditText().setTextColor(getResources().getColor(R.color.colorblueLight));
            lastName.setFieldText(remoteCard.getLastName());
            lastName.getEditText().setEnabled(false);
            lastName.getEditText().setTextColor(getResources().getColor(R.color.colorblueLight));
            firstName.setFieldText(remoteCard.getFirstName());
            firstName.getEditText().setEnabled(false);
            firstName.getEditText().setTextColor(getResources().getColor(R.color.colorblueLight));
            birthday.setFieldText(remoteCard.getBirthday());
            birthday.getEditText().setEnabled(false);
            birthday.getEditText().setTextColor(getResources().getColor(R.color.colorblueLight));
            address.setFieldText(remoteCard.getAddress());
            address.setTxtText(getString(R.string.TextLabelAdress));
            postalCode.setFieldText(remoteCard.getPostalCode());
            postalCode.setTxtText(getString(R.string.TextLabelPostalCode));
            city.setFieldText(remoteCard.getCity());
            city.setTxtText(getString(R.string.TextLabelCity));
            country.setFieldText(remoteCard.getCountry());
        }
    }

}
