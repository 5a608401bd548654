/*
 * Shows one store's details. The intent supplies retailId and retailName, the name is displayed at
 * once, and app.fetchRetail loads the full record. The 305 answer builds a Retail, keeps it for
 * openServices and puts a RetailFragment into the layout's fragment container.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import b3.CallbackListener;

import d3.Retail;

import fr.magasinsu.app.R;

import n2.AppLogger;

import base.BaseActivity;

import o4.ExtraMap;

import fragment.RetailFragment;

public class RetailDetailsActivity extends BaseActivity implements CallbackListener {
    private TextView retailNameView;
    private RelativeLayout backButton;
    private Retail retail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.a_retail_details);
        // Header
        this.backButton = this.findViewById(R.id.RelativeLayoutBtnBack);
        this.backButton.setVisibility(View.VISIBLE);
        this.backButton.setOnClickListener(this);
        // The id is read as an int and turned into a string, so a missing extra requests "-1".
        String retailId = "" + this.getIntent().getIntExtra("retailId", -1);
        String retailName = this.getIntent().getStringExtra("retailName");
        this.retailNameView = this.findViewById(R.id.textViewRetailName);
        this.retailNameView.setText(retailName);
        this.app.fetchRetail(retailId, this);
    }

    @Override
    public void onScanDataUpdated() {}

    @Override
    public void onCatalogueUpdated() {}

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.RelativeLayoutBtnBack:
                this.onBackPressed();
                break;
        }
    }

    @Override
    public boolean onRequestResponse(int requestCode, Object responseObject, int extraCode) {
        switch (requestCode){
            case 305:
                ExtraMap responseData = (ExtraMap)responseObject;
                // The only place retail is set; openServices called before this answer passes a
                // null extra.
                this.retail = new Retail(responseData);
                Bundle args = new Bundle();
                args.putBoolean("noMarginTop", true);
                args.putSerializable("retail", this.retail);
                args.putSerializable("type_show", 0);
                RetailFragment retailFragment =
                        RetailFragment.newInstance(false, true, true, false, args);
                FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.RelativeLayoutFragment, retailFragment);
                // Allows the replace to be committed even after the activity's state has been
                // saved.
                transaction.commitAllowingStateLoss();
                // Returns false even though code 305 was handled.
                return false;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onShoppingListsLoaded() {
    }

    @Override
    public void onListDataUpdated() {
    }

    @Override
    public void onNewsUpdated() {
    }

    @Override
    public void refreshHeader() {
    }

    @Override
    public void onRequestFailed(int requestCode, int errorCode, String errorMessage, int extraCode, Object extra) {
        AppLogger.log("debug", errorMessage);
        this.hideProgress();
        this.showMessage("", errorMessage);
    }

    public void openServices() {
        Intent intent = new Intent(this, RetailDetailsServicesActivity.class);
        // Hands the store loaded from the 305 answer to the services screen.
        intent.putExtra("retail", this.retail);
        this.startActivity(intent);
        applyTransition(R.anim.translate_right_1, R.anim.translate_right_2);
    }
}
