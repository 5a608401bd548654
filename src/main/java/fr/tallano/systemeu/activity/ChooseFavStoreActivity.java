/*
 * Shows a store list in the fragment container with the back button visible and the personal-info
 * controls hidden. The StoresListFragment is installed by a replace transaction in onCreate. The
 * pick comes back through onRetailSelected, which ends this screen with an activity result.
 */
package fr.tallano.systemeu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;

import d3.Retail;

import fr.magasinsu.app.R;

import base.BaseActivity;

import fragment.StoresListFragment;

/**
 * Hosts a StoresListFragment for choosing a favourite store. The choice is sent back through
 * onRetailSelected.
 */
public class ChooseFavStoreActivity extends BaseActivity {
    //region VIEWS
    private LinearLayout personalInfoLayout;
    private RelativeLayout infoPersoButton, backButton;
    private StoresListFragment fragment;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_choose_fav_store);

        this.backButton = findViewById(R.id.RelativeLayoutBtnBack);
        this.backButton.setVisibility(View.VISIBLE);

        this.infoPersoButton = findViewById(R.id.relativeLayoutBtnInfoPerso);
        this.infoPersoButton.setVisibility(View.GONE);

        this.personalInfoLayout = findViewById(R.id.linearLayoutPersonalInfo);
        this.personalInfoLayout.setVisibility(View.GONE);

        // replace removes any fragment already in RelativeLayoutFragment before adding this one,
        // and commit schedules the transaction rather than running it immediately.
        this.fragment = StoresListFragment.newInstance(false, false, false, false, false, false);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.RelativeLayoutFragment, this.fragment);
        fragmentTransaction.commit();

        backButton.setOnClickListener(this);
    }

    /**
     * The store goes under "retail" with RESULT_OK. Leaving by back instead sets no result, which
     * the caller receives as RESULT_CANCELED.
     */
    public void onRetailSelected(Retail retail) {
        Intent intent = new Intent();
        intent.putExtra("retail", retail);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * BaseActivity callbacks that this screen leaves empty.
     */
    @Override
    public void onScanDataUpdated() {
    }

    @Override
    public void onCatalogueUpdated() {
    }

    @Override
    public void onListDataUpdated() {
    }

    @Override
    public void onShoppingListsLoaded() {

    }

    @Override
    public void onNewsUpdated() {

    }

    @Override
    public void refreshHeader() {

    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled here; any other click goes to the base handler.
        switch (v.getId()){
            case R.id.RelativeLayoutBtnBack:
                onBackPressed();
                break;
            default:
                super.onClick(v);
        }
    }
}
