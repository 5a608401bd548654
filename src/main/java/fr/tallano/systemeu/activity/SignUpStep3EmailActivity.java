/*
 * Shows the email of the sign-up account passed in the "account" extra and reacts to request
 * results delivered through CallbackListener. A 402 response moves on to the PIN step with that
 * account and card; any failure offers the skip dialog instead, and other responses are ignored.
 * The back area is the only click it handles.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import b3.CallbackListener;

import d3.Account;
import model.RemoteCard;

import dialog.SkipCardDialog;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.component_custom.ListBtnCheckBoxCustom;

import java.util.HashMap;

import base.BaseActivity;

import n2.AppLogger;

import o4.ExtraMap;

import v2.DialogListener;

public class SignUpStep3EmailActivity
  extends BaseActivity
  implements CallbackListener
{
  /**
   * Built from the "account" extra. onCreate reads its email, so this screen needs that extra to
   * be present.
   */
  Account account;
  private RelativeLayout backButtonLayout;
  private RelativeLayout infoPersoLayout;
  private LinearLayout personalInfoLayout;
  private ListBtnCheckBoxCustom emailField;
  
  /**
   * Only the back area is registered with this listener.
   */
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.RelativeLayoutBtnBack: 
        onBackPressed();
    }
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.a_signup_step3_email);
    if (getIntent().hasExtra("account")) {
      account = new Account((HashMap)getIntent().getSerializableExtra("account"));
    }
    backButtonLayout = ((RelativeLayout)findViewById(R.id.RelativeLayoutBtnBack));
    backButtonLayout.setVisibility(View.VISIBLE);
    backButtonLayout.setOnClickListener(this);
    
    infoPersoLayout = ((RelativeLayout)findViewById(R.id.relativeLayoutBtnInfoPerso));
    infoPersoLayout.setVisibility(View.GONE);
    
    personalInfoLayout = ((LinearLayout)findViewById(R.id.linearLayoutPersonalInfo));
    personalInfoLayout.setVisibility(View.GONE);
    emailField = ((ListBtnCheckBoxCustom)findViewById(R.id.PersEmailInscription));
    // Display only: nothing here reads the field back into account.
    emailField.setText(account.getEmail());
  }
  
  public void onScanDataUpdated() {}
  
  public void onListDataUpdated() {}
  
  public void onNewsUpdated() {}
  
  public void onCatalogueUpdated() {}
  
  public void onShoppingListsLoaded() {}
  
  public void refreshHeader() {}
  
  /**
   * The failure message is only logged, never shown. The request id and code do not change what
   * happens.
   */
  public void onRequestFailed(int request, int code, String message, int extraCode, Object extra)
  {
    AppLogger.log("debug", message);
    hideProgress();
    // Any failed request offers to skip. Continuing opens SignUpStep3Activity with the account.
    new SkipCardDialog(SignUpStep3EmailActivity.this, new DialogListener()
    {
      public void onCancel() {}
      
      public void onPositive()
      {
        Intent intent = new Intent(SignUpStep3EmailActivity.this, SignUpStep3Activity.class);
        intent.putExtra("account", account);
        startActivity(intent);
        SignUpStep3EmailActivity.this.applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
      }
    }).show();
  }
  
  /**
   * Returns false for every request, and ids other than 402 are ignored. Unlike the failure path,
   * this does not hide the progress indicator.
   */
  public boolean onRequestResponse(int request, Object response, int extraCode)
  {
    boolean handle = false;
    switch (request)
    {
    // Request 402 found the card: as on the card step, it goes on to the card's PIN with the card
    // number set.
    case 402: 
      ExtraMap map = (ExtraMap)response;
      RemoteCard rc = new RemoteCard(map);
      // The account is updated in place before it goes into the intent, so the PIN step receives
      // it with the card number set.
      account.setCardNumber(rc.getCardNumber());
      Intent intent = new Intent(this, SignUpStep3PINActivity.class);
      intent.putExtra("account", account);
      intent.putExtra("remoteCard", rc);
      startActivity(intent);
      applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
    }
    return handle;
  }
}
