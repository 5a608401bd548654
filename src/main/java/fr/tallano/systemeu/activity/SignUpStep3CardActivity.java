/*
 * Lets the user attach a loyalty card, either during sign-up or from the main screen, depending on
 * the "from" extra. Three things must all be present before the add button is enabled: a card
 * number (typed or filled from a scan result), a birthday picked in a date dialog, and a token
 * delivered by a captcha page in a WebView. validateForm recomputes this after every change.
 * Pressing add sends these values through app.checkCard with this activity as listener.
 * onRequestResponse then routes by request id and error code: on to the PIN step, to a dialog, or
 * to saving the account and finishing.
 */
package fr.tallano.systemeu.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b3.CallbackListener;

import d3.Account;
import model.RemoteCard;

import r2.ConfirmDialog;
import dialog.SkipCardDialog;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.component_custom.EditFieldCustom;
import fr.tallano.systemeu.scan.ScanPortraitActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import n2.AppLogger;

import base.BaseActivity;

import o4.ExtraMap;

import d1.TrackingValues;

import v2.DialogListener;

import z2.AnalyticsTracker;
import z2.FormValidator;
import z2.NotificationUtils;

/**
 * Each network call passes this as the CallbackListener, so results for every request it starts
 * come back to onRequestFailed and onRequestResponse. The empty callbacks are interface members
 * this screen does nothing with.
 */
public class SignUpStep3CardActivity
  extends BaseActivity
  implements CallbackListener
{
  /**
   * Built from the "account" extra and stays null without it. The main-screen branches read
   * app.account instead, while the sign-up branches use this field.
   */
  Account account;
  private Button addButton;
  /**
   * Date the birthday picker opens on. After a pick it holds the chosen date, or maxBirthday when
   * the pick was clamped.
   */
  Calendar defaultBirthday;
  boolean fromMainScreen = false;
  /**
   * Card from the last accepted check response, kept so the email dialog and request 409 can use
   * it after the response handler has returned.
   */
  RemoteCard remoteCard;
  private Button scanButton;
  private DatePickerDialog birthdayPicker;
  /**
   * Latest allowed birthday: the current date moved back 18 years, set in onCreate.
   */
  private Calendar maxBirthday;

  private RelativeLayout backButtonLayout;
  private RelativeLayout infoPersoLayout;
  private LinearLayout personalInfoLayout;
  private EditFieldCustom cardNumberField;
  private EditFieldCustom birthdayField;
  private SimpleDateFormat dateFormat;
  private WebView captchaWebView;
  /**
   * Empty until the captcha page reports a token. It is reset on every captcha reload, and while
   * it is empty validateForm keeps submit disabled.
   */
  private String captchaToken = "";
  
  /**
   * Any failing check makes the OR chain true and selects FALSE. Submit is therefore enabled only
   * when the card field and birthday are filled, the birthday is a complete date of an adult, and
   * a captcha token has arrived.
   */
  private void validateForm() {
    Boolean isValid = cardNumberField.getFieldText().isEmpty() || birthdayField.getFieldText().isEmpty() ||
            !FormValidator.isCompleteDate(birthdayField.getFieldText()) ||
            !FormValidator.isAdult(birthdayField.getFieldText()) ||
            captchaToken.isEmpty() ? Boolean.FALSE : Boolean.TRUE;
    // Warn when the birthday is a valid date but the age requirement is not met
    if (FormValidator.isCompleteDate(birthdayField.getFieldText()) && !FormValidator.isAdult(birthdayField.getFieldText())) {
      // Runs on every validation, so the warning reappears on each text change or token arrival
      // while the date stays under age.
      showMessage("Attention", "La majorité est requise");
    }
    
    setSubmitEnabled(isValid);
  }
  
  /**
   * Keeps the caret after the prefilled digits so typing appends to them. onCreate also posts it
   * to run once the view is in place.
   */
  private void moveCursorToEnd() {
    this.cardNumberField.getEditText().setSelection(this.cardNumberField.getEditText().getText().length());
  }
  
  /**
   * Replaces any previous captcha page with a fresh WebView and an empty token, so each submission
   * needs a token from a new page.
   */
  private void loadCaptcha() {
    LinearLayout captchaLayout = findViewById(R.id.layoutWebView);
    captchaLayout.removeAllViews();
    if (captchaWebView != null) {
      // The old WebView is destroyed before the container forgets it, releasing its page and
      // JavaScript bridge.
      captchaWebView.destroy();
    }
    
    captchaWebView = new WebView(this);
    captchaWebView.getSettings().setJavaScriptEnabled(true);
    // No cache, so each load fetches the captcha page anew instead of reusing a stored copy.
    captchaWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    captchaWebView.setBackgroundColor(Color.TRANSPARENT);
    // The page hands over its token by calling CaptchaInterface.onCaptchaTokenRetrieved. This only
    // works with JavaScript enabled, as set above.
    captchaWebView.addJavascriptInterface(new CaptchaTokenBridge(), "CaptchaInterface");
    
    // Cleared before the load so the previous token cannot satisfy validateForm while the new page
    // is pending.
    captchaToken = "";
    captchaWebView.loadUrl("https://m.retailer.example/captcha.html");
    // Takes the container's own layout params so the WebView fills the slot reserved for it in the
    // layout.
    captchaWebView.setLayoutParams(captchaLayout.getLayoutParams());
    captchaLayout.addView(captchaWebView);
  }
  
  /**
   * Half opacity marks the disabled state visually, alongside setEnabled.
   */
  private void setSubmitEnabled(Boolean enabled) {
    if (enabled) {
      addButton.setAlpha(1f);
      addButton.setEnabled(true);
    } else {
      addButton.setAlpha(0.5f);
      addButton.setEnabled(false);
    }
  }
  
  /**
   * Cases that return skip the neutral applyTransition(0, 0) at the end. Only the scan and skip
   * cases reach it, through break.
   */
  public void onClick(View v)
  {
    Intent intent;
    switch (v.getId())
    {

      case R.id.BtnAdd: 
        if (fromMainScreen) {AnalyticsTracker.trackEvent("3", "carteu::carteu_ajouter", TrackingValues.NavigationSource.navigation);
        } else {
          AnalyticsTracker.trackEvent("11", "creation_compte::etape3::carteu_ajouter", TrackingValues.NavigationSource.action);
        }
        // The check carries the current token. The captcha is then reloaded and validateForm
        // disables submit until the new page yields another token, so one token serves one check.
        app.checkCard(cardNumberField.getFieldText(), birthdayField.getFieldText(), captchaToken, this);
        loadCaptcha();
        validateForm();
        showProgress();
        return;
      case R.id.BtnScan: 
        if (fromMainScreen) { AnalyticsTracker.trackEvent("3", "carteu::carteu_ajouter::scanner", TrackingValues.NavigationSource.action);
        } else { AnalyticsTracker.trackEvent("11", "creation_compte::etape3::carteu_scanner", TrackingValues.NavigationSource.action);
        }
        // The scanner frame is 80% of the screen width and 60% of that tall, centred and lifted 20
        // px. For example, a 1080×1920 screen gives 864×518 at x 108, y 681.
        DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics); // filling the DisplayMetrics object
    	int width = metrics.widthPixels; // width of screen in pixels
    	int pixelswidth = (int) (width * 0.8); // 80% of pixels for width
    	int pixelsheight = (int)(pixelswidth * 0.6); // 60% of the scanner width for height
    	int posX = width / 2 - pixelswidth / 2; // centering
    	int posY = metrics.heightPixels / 2 - pixelsheight / 2 - 20; // centering

        Intent intentQR = new Intent(this, ScanPortraitActivity.class);
        intentQR.setAction("com.google.zxing.client.android.SCAN");
        // These four extras pass the frame geometry computed above to the scan screen.
        intentQR.putExtra("width_scanner", pixelswidth);
        intentQR.putExtra("height_scanner", pixelsheight);
        intentQR.putExtra("left_offset_scanner", posX);
        intentQR.putExtra("top_offset_scanner", posY);
        // Request code 2002 is what onActivityResult checks, together with the result code, before
        // using the scan result.
        startActivityForResult(intentQR, 2002);

        break;
        
      case R.id.RelativeLayoutBtnBack: 
        onBackPressed();
        return;
      case R.id.textForgot: 
        intent = new Intent(this, ForgotPasswordActivity.class);
        startActivity(intent);
        applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
        return;
      case R.id.textLogin: 
        intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
        return;
      case R.id.textSkip: 
        intent = new Intent(this, MainActivity.class);
        // Opens the main screen with the guest flag set.
        intent.putExtra("guest", true);
        startActivity(intent);
        break;
      
      default: 
        return;
      }
      applyTransition(0, 0);
  }
  
  /**
   * Runs once per instance. The captcha is not loaded here but in onResume, which follows.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.a_signup_step3_card);
    
    backButtonLayout = ((RelativeLayout)findViewById(R.id.RelativeLayoutBtnBack));
    backButtonLayout.setVisibility(View.VISIBLE);
    backButtonLayout.setOnClickListener(this);
    
    infoPersoLayout = ((RelativeLayout)findViewById(R.id.relativeLayoutBtnInfoPerso));
    infoPersoLayout.setVisibility(View.GONE);
    
    personalInfoLayout = ((LinearLayout)findViewById(R.id.linearLayoutPersonalInfo));
    personalInfoLayout.setVisibility(View.GONE);

    // hasExtra is checked first so getStringExtra is not read for a missing key. Any value other
    // than "main" keeps the sign-up mode.
    if ((getIntent().hasExtra("from")) && (getIntent().getStringExtra("from").equals("main"))) {
      fromMainScreen = true;
    }
    if (fromMainScreen) {
      AnalyticsTracker.trackScreen("carte_u::carteu_ajouter", "3");
      // In main-screen mode the sign-up title, progress markers and image are hidden, and the
      // header shows the card title instead.
      findViewById(R.id.title).setVisibility(View.GONE);
      findViewById(R.id.layoutProgress1).setVisibility(View.GONE);
      findViewById(R.id.layoutProgress2).setVisibility(View.GONE);
      findViewById(R.id.imageView9).setVisibility(View.GONE);
      TextView header = ((TextView)findViewById(R.id.textViewTitleHeader));
      header.setVisibility(View.VISIBLE);
      header.setText(getString(R.string.macarteu));
    } else {
      AnalyticsTracker.trackScreen("espace_u::creation_compte::etape3_carteu_ajouter", "11");
    }
    // Birthday text is written in this format and checked by FormValidator as that text.
    dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
    
    cardNumberField = ((EditFieldCustom)findViewById(R.id.PersInfoCardNum));
    // Caps the card number at 14 characters, counting the four prefilled digits.
    InputFilter lenFilter = new InputFilter.LengthFilter(14);
    cardNumberField.getEditText().setFilters(new InputFilter[] { lenFilter });
    // Prefilled digits. The listeners below keep the caret after them.
    cardNumberField.getEditText().setText("8939");
    cardNumberField.getEditText().setSelection(cardNumberField.getEditText().getText().length());
    // Any key press first moves the caret to the end. Returning false lets the key then be handled
    // normally.
    cardNumberField.getEditText().setOnKeyListener(new View.OnKeyListener() {
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        cardNumberField.getEditText().setSelection(cardNumberField.getEditText().getText().length());
        return false;
      }
    });
    // Posted to the view's queue so the caret is placed again after the view is attached.
    cardNumberField.post(() -> moveCursorToEnd());
    cardNumberField.setOnTextChangedListener(new EditFieldCustom.TextChangeListener() {
      public void onTextChanged(String text) {
        validateForm();
      }
    });
    cardNumberField.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
    cardNumberField.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done or search only hides the keyboard. Returning true consumes the action, so nothing
        // else handles it.
        if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE)) {
          NotificationUtils.hideKeyboard(SignUpStep3CardActivity.this, cardNumberField.getEditText());
          return true;
        }
        return false;
      }
    });
    
    birthdayField = ((EditFieldCustom)findViewById(R.id.PersInfoBirthday));
    birthdayField.setOnTextChangedListener(new EditFieldCustom.TextChangeListener() {
      public void onTextChanged(String text) {
        validateForm();
      }
    });
    // Not focusable, so the keyboard never opens for it. A tap shows the date picker, which is the
    // only way the field gets a date here.
    birthdayField.getEditText().setFocusable(false);
    birthdayField.getEditText().setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          birthdayPicker.show();
        }
      });
    if (getIntent().hasExtra("account")) {
      account = new Account((HashMap)getIntent().getSerializableExtra("account"));
    }
    scanButton = ((Button)findViewById(R.id.BtnScan));
    scanButton.setOnClickListener(this);
    addButton = ((Button)findViewById(R.id.BtnAdd));
    addButton.setOnClickListener(this);
    // Submit starts disabled. The first validateForm runs from onResume, after this method.
    setSubmitEnabled(false);
    // MONTH counts from 0 (January), giving a default of
    // 1 January 1980.
    defaultBirthday = Calendar.getInstance();
    defaultBirthday.set(Calendar.DAY_OF_MONTH, 1);
    defaultBirthday.set(Calendar.MONTH, 0);
    defaultBirthday.set(Calendar.YEAR, 1980);
    maxBirthday = Calendar.getInstance();
    // The same day and month, 18 years earlier. For example, a current year Y gives that day in
    // year Y − 18.
    maxBirthday.set(Calendar.YEAR, maxBirthday.get(Calendar.YEAR) - 18);
    birthdayPicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
    {
      public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar newDate = Calendar.getInstance();
        newDate.set(year, month, day);
        // A later date is clamped to maxBirthday, so the field never shows a date under 18 years
        // ago. setMaxDate below also keeps the picker from offering such dates.
        defaultBirthday = (newDate.after(maxBirthday) ? maxBirthday : newDate);
        birthdayField.setFieldText(dateFormat.format(defaultBirthday.getTime()));
      }
    }, defaultBirthday.get(Calendar.YEAR), defaultBirthday.get(Calendar.MONTH), defaultBirthday.get(Calendar.DAY_OF_MONTH));
    birthdayPicker.getDatePicker().setMaxDate(maxBirthday.getTimeInMillis());
  }
  
  /**
   * Runs after onCreate and on each return to the screen. Each time it loads a fresh captcha with
   * an empty token and recomputes the submit state.
   */
  protected void onResume() {
    super.onResume();
    loadCaptcha();
    validateForm();
  }
  
  protected void onDestroy() {
    // The captcha WebView on screen goes with the activity.
    if (captchaWebView != null) {
      captchaWebView.destroy();
    }
    super.onDestroy();
  }
  
  public void onScanDataUpdated() {}
  
  public void onListDataUpdated() {}
  
  public void onNewsUpdated() {}
  
  public void onCatalogueUpdated() {}
  
  public void onShoppingListsLoaded() {}
  
  public void refreshHeader() {}
  
  /**
   * Every failure hides the progress shown on submit. For code 23, message is used as the URL the
   * dialog opens on confirm. Any other code shows message as plain text.
   */
  public void onRequestFailed(int request, int code, final String message, int extraCode, Object extra)
  {
    AppLogger.log("debug", message);
    hideProgress();
    if (code == 23) {
      new ConfirmDialog("", "L'activation de votre Pass Fidélité n'est pas finalisée. Pour la compléter, merci d'adhérer sur le site.", 
        "Annuler", "Adhérer", this, new DialogListener()
      {
        public void onCancel() {}
        public void onPositive()
        {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          // message is declared final so this listener can still read it when the user confirms.
          intent.setData(Uri.parse(message));
          startActivity(intent);
        }
      }).show();
    } else {
      showMessage("", message);
    }
  }
  
  /**
   * Always returns false, since handle is never set. It routes by request id 402, 406 or 409;
   * other ids pass through with nothing done.
   */
  public boolean onRequestResponse(int request, Object response, int extraCode)
  {
    boolean handle = false;
    switch (request)
    {
    case 402: {
      hideProgress();
      ExtraMap map = (ExtraMap)response;
      // An absent error key reads as -1. Both -1 and 11 take the card path, which also stores the
      // card in remoteCard for the dialog and request 409.
      if ((map.getInt("error", -1) == -1) || (map.getInt("error", -1) == 11)) { RemoteCard rc = remoteCard = new RemoteCard(map);
        String rcEmail = rc.getEmail();
        // From the main screen, the card is sent for update only when its email is empty or
        // matches the logged-in account's. With a different email this branch returns without any
        // message.
        if (fromMainScreen) { if ((rcEmail.isEmpty()) || (rcEmail.equals(app.account.getEmail())))
          {
            showProgress();
            app.requestRemoteCardUpdate(app.account, rc, this);
          }
          return handle;
        }
        // During sign-up, a matching or empty card email goes straight to the card's PIN with the
        // card number set.
        if ((rcEmail.isEmpty()) || (rcEmail.equals(account.getEmail())))
        {
          Intent intent = new Intent(this, SignUpStep3PINActivity.class);
          account.setCardNumber(rc.getCardNumber());
          intent.putExtra("account", account);
          intent.putExtra("remoteCard", rc);
          startActivity(intent);
          applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
          return handle;
        }
        AnalyticsTracker.trackScreen("espace_u::creation_compte::etape3_erreur_emaildifferentcarteu", "11");
        

        // The dialog shows the card's email; it replaces the account's only on "Continuer".
        String newEmail = rcEmail;
        new ConfirmDialog(getString(R.string.txtInformations), getString(R.string.emailReplaced, newEmail), 
          getString(R.string.TextViewAnnuler), getString(R.string.TextLabelBtnContinuer), this, new DialogListener()
        {
          public void onCancel()
          {
            AnalyticsTracker.trackEvent("11", "creation_compte::etape3:popup_erreur_emaildifferentcarteu_annuler", TrackingValues.NavigationSource.navigation);
          }
          
          public void onPositive() {
            account.setEmail(newEmail);
            AnalyticsTracker.trackEvent("11", "creation_compte::etape3:popup_erreur_emaildifferentcarteu_continuer", TrackingValues.NavigationSource.navigation);
            Intent intent = new Intent(SignUpStep3CardActivity.this, SignUpStep3PINActivity.class);
            // Reads remoteCard, which was set from this same response above.
            account.setCardNumber(remoteCard.getCardNumber());
            intent.putExtra("account", account);
            intent.putExtra("remoteCard", remoteCard);
            startActivity(intent);
            applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
          }
        })
          .show();
      } else if (map.getInt("error", -1) == 10) {
        if (fromMainScreen) {
          showMessage("", getString(R.string.birthdayincorrect));
        } else {
          AnalyticsTracker.trackScreen("espace_u::creation_compte::etape3_erreur_dtnaisscarteu", "11");
          new SkipCardDialog(this, new DialogListener()
          {
            public void onCancel()
            {
              AnalyticsTracker.trackEvent("11", "creation_compte::etape3::popup_erreur_dtnaisscarteu_annuler", TrackingValues.NavigationSource.navigation);
            }
            
            public void onPositive() {
              AnalyticsTracker.trackEvent("11", "creation_compte::etape3::popup_erreur_dtnaisscarteu_continuer", TrackingValues.NavigationSource.navigation);
              Intent intent = new Intent(SignUpStep3CardActivity.this, SignUpStep3Activity.class);
              intent.putExtra("account", account);
              startActivity(intent);
              applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
            }
          })
            .show();
        } }
      // These checks run after the chain above. Each compares the same error value, so at most one
      // branch in the whole handler acts on a given response.
      if (map.getInt("error", -1) == 20) {
        // A "message" in the response takes precedence over the local text built with the returned
        // email.
        showMessage("", map.getString("message", getString(R.string.carteudejautilisepopup2, map.getString("email", ""))));
      }
      if (map.getInt("error", -1) == 21) {
        if (fromMainScreen) {
          showMessage("", getString(R.string.carteuinconnue));
        } else {
          new ConfirmDialog("", getString(R.string.carteuinconnue), getString(R.string.TextViewAnnuler), 
            getString(R.string.txtContinuer), this, new DialogListener()
          {
            public void onCancel() {}
            
            public void onPositive()
            {
              Intent intent = new Intent(SignUpStep3CardActivity.this, SignUpStep3Activity.class);
              intent.putExtra("account", account);
              startActivity(intent);
              applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
            }
          })
            .show();
        }
      }
      if (map.getInt("error", -1) == 22) {
        // Error 22 shows the same dialog in both modes, with an empty cancel label. Continuing
        // opens SignUpStep3Activity with the account.
        new ConfirmDialog("", getString(R.string.carteresilie), "", getString(R.string.txtJePoursuis), this, new DialogListener()
        {
          public void onCancel() {}
          
          public void onPositive()
          {
            Intent intent = new Intent(SignUpStep3CardActivity.this, SignUpStep3Activity.class);
            intent.putExtra("account", account);
            startActivity(intent);
            applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
          }
        })
          .show();
      }
      break;
    }
      
    case 406: {
      hideProgress();
      
      ExtraMap map = (ExtraMap)response;
      RemoteCard rc = new RemoteCard(map);
      AnalyticsTracker.trackScreen("espace_u::creation_compte::etape3_erreur_carteuespaceu", "11");
      
      // The negative button, labelled with TextViewContinuer, triggers onCancel and goes on to
      // SignUpStep3Activity. The positive one, labelled TextViewOk, opens the login screen.
      new ConfirmDialog(getString(R.string.attention), 
      
        getString(R.string.carteudejautilisepopup2, this.account.getEmail()), getString(R.string.TextViewContinuer), getString(R.string.TextViewOk), 



        this, new DialogListener()
      {
        public void onCancel() {
          Intent intent = new Intent(SignUpStep3CardActivity.this, SignUpStep3Activity.class);
          intent.putExtra("account", account);
          startActivity(intent);
          applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
          AnalyticsTracker.trackEvent("11", "creation_compte::etape3:popup_erreur_carteUespaceU_annuler", TrackingValues.NavigationSource.navigation);
        }
        
        public void onPositive() {
          AnalyticsTracker.trackEvent("11", "creation_compte::etape3:popup_erreur_carteUespaceU_continuer", TrackingValues.NavigationSource.navigation);
          Intent intent = new Intent(SignUpStep3CardActivity.this, LoginActivity.class);
          startActivity(intent);
          applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
        }
        })
        .show();
      break;
    }
      
    case 409: 
      hideProgress();
      // Replaces app.account with the returned account, attaches the remoteCard kept from the
      // earlier 402 response, persists it, and closes with result 2008 for the calling screen.
      app.account = new Account((ExtraMap)response);
      app.account.setRemoteCard(remoteCard);
      app.saveAccount();
      setResult(2008);
      finish();
    }
    return handle;
  }
  
  /**
   * A result fills the card field only when both resultCode and requestCode are 2002. A missing
   * SCAN_RESULT is ignored.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent i)
  {
    if (resultCode == 2002)
    {
      String result = (String)i.getExtras().get("SCAN_RESULT");
      if (result == null) {
        return;
      }
      if (requestCode == 2002) {
          cardNumberField.setFieldText(result);
          // Revalidates so the submit state reflects the scanned number.
          validateForm();
      }
    }
  }

  private class CaptchaTokenBridge {
    @JavascriptInterface
    public void onCaptchaTokenRetrieved(String token) {
      // Bridge methods are called on a WebView background thread. The token is stored here, and
      // validateForm, which touches views, is posted to the UI thread.
      captchaToken = token;
      AppLogger.log("Captcha", captchaToken);
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          validateForm();
        }
      });
    }
  }
}
