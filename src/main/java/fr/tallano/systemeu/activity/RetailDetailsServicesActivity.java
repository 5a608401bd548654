/*
 * Reads the store from the intent, writes its name and a two-line address into the header, and
 * fills a simple list with the store's services. The back button goes through onClick to the
 * normal back behaviour.
 */
package fr.tallano.systemeu.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import base.BaseActivity;

import d3.Retail;

import fr.magasinsu.app.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The services of one store, opened from RetailDetailsActivity with the store in the "retail"
 * extra: its name and address, then one row per entry of its "services" list.
 */
public class RetailDetailsServicesActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_retail_details_services);

        RelativeLayout backButton = findViewById(R.id.RelativeLayoutBtnBack);
        backButton.setOnClickListener(this);

        // The caller must put the store under "retail" as a serializable HashMap; anything else
        // fails this cast.
        Retail retail = new Retail((HashMap) getIntent().getSerializableExtra("retail"));
        ((TextView) findViewById(R.id.textViewRetailName)).setText(retail.getName());
        // Each address part is left out when null. Address "1 rue X", postal code "75001" and city
        // "Paris" give "1 rue X\n75001 Paris"; with no address only "75001 Paris" remains.
        String address = retail.getAddress() != null ? retail.getAddress() + "\n" : "";
        String city = retail.getCity() != null ? retail.getCity() : "";
        ((TextView) findViewById(R.id.textViewRetailAddress)).setText(address + (retail.getPostalCode() != null ? retail.getPostalCode() + " " : "") + city);

        ArrayList<String> services = new ArrayList<String>();
        // Entries are shown with String.valueOf, so a non-text entry shows its toString and a null
        // entry shows "null".
        Object[] items = retail.getArray("services");
        if (items != null) {
            for (Object item : items) {
                services.add(String.valueOf(item));
            }
        }
        ListView servicesList = findViewById(R.id.listViewServices);
        // When the store has no services, or no "services" array, the list stays empty and
        // textViewNoService shows in its place.
        servicesList.setEmptyView(findViewById(R.id.textViewNoService));
        servicesList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, services));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.RelativeLayoutBtnBack) {
            onBackPressed();
        }
    }
}
