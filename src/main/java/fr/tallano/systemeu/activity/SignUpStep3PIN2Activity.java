/*
 * The user re-enters a PIN, which is compared with the one passed as "AP_PIN". A match forwards
 * the PIN, account and card to SignUpStep3PIN3Activity; a mismatch shows the message view. Nothing
 * here starts a request, and both request callbacks only hide the progress indicator.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b3.CallbackListener;

import d3.Account;
import model.RemoteCard;

import fr.magasinsu.app.R;
import fr.tallano.systemeu.component_custom.PinEntryView;

import java.util.HashMap;

import base.BaseActivity;

public class SignUpStep3PIN2Activity
  extends BaseActivity
  implements CallbackListener
{
  Account account;
  /**
   * Stays empty when no "AP_PIN" extra is passed.
   */
  private String expectedPin = "";
  RemoteCard remoteCard;
  
  private RelativeLayout backButtonLayout;
  private RelativeLayout infoPersoLayout;
  private LinearLayout personalInfoLayout;
  private TextView headerTitle;
  private TextView messageText;
  private PinEntryView pinEntry;
  
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.RelativeLayoutBtnBack: 
        onBackPressed();
        return;
      }
    }
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.a_confirmcodepin);

    backButtonLayout = ((RelativeLayout)findViewById(R.id.RelativeLayoutBtnBack));
    backButtonLayout.setVisibility(View.VISIBLE);
    backButtonLayout.setOnClickListener(this);
    
    infoPersoLayout = ((RelativeLayout)findViewById(R.id.relativeLayoutBtnInfoPerso));
    infoPersoLayout.setVisibility(View.GONE);
    
    personalInfoLayout = ((LinearLayout)findViewById(R.id.linearLayoutPersonalInfo));
    personalInfoLayout.setVisibility(View.GONE);
    
    headerTitle = findViewById(R.id.textViewTitleHeader);
    headerTitle.setVisibility(View.VISIBLE);
    headerTitle.setText(R.string.HeadCARTE_U);
    messageText = findViewById(R.id.textMsg);
    // Hidden until a mismatch. A later match hides it again.
    messageText.setVisibility(View.GONE);
    
    pinEntry = findViewById(R.id.pinEntry);
    // The listener reads expectedPin, account and remoteCard at the moment it fires, not when it
    // is registered, so it sees the values loaded from the extras below.
    pinEntry.setOnPinEnteredListener(new PinEntryView.OnPinEnteredListener() {
      @Override
      public void onPinEntered(String pin) {
        if (pin.equals(expectedPin)) {
          messageText.setVisibility(View.GONE);
          Intent intent = new Intent(SignUpStep3PIN2Activity.this, SignUpStep3PIN3Activity.class);
          // The confirmed PIN is passed on under the same "AP_PIN" key, along with the account and
          // card.
          intent.putExtra("AP_PIN", pin);
          intent.putExtra("account", account);
          intent.putExtra("remoteCard", remoteCard);
          startActivity(intent);
          applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
        } else {
          messageText.setVisibility(View.VISIBLE);
        }
      }
    });
    
    if (getIntent().hasExtra("AP_PIN")) {
      expectedPin = getIntent().getStringExtra("AP_PIN");
    }
    if (getIntent().hasExtra("account")) {
      account = new Account((HashMap)getIntent().getSerializableExtra("account"));
    }
    if (getIntent().hasExtra("remoteCard")) {
    	// Rebuilt from the serialized HashMap, in the same way as the account.
    	remoteCard = new RemoteCard((HashMap)getIntent().getSerializableExtra("remoteCard"));
    }
  }
  
  public void onScanDataUpdated() {}
  
  public void onListDataUpdated() {}
  
  public void onNewsUpdated() {}
  
  public void onCatalogueUpdated() {}
  
  public void onShoppingListsLoaded() {}
  
  public void refreshHeader() {}
  
  public void onRequestFailed(int request, int code, String message, int extraCode, Object extra)
  {
    hideProgress();
  }
  
  /**
   * Returns false for every response, after clearing the progress indicator.
   */
  public boolean onRequestResponse(int request, Object response, int extraCode)
  {
    hideProgress();
    return false;
  }
}
