package r2;

import android.app.Dialog;
import android.view.View;
import android.view.Window;

import base.BaseActivity;
import fr.magasinsu.app.R;

/** "Produit ajouté à votre liste", with OK. */
public class AddedToListDialog extends Dialog {

    public AddedToListDialog(BaseActivity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_added_to_list);
        findViewById(R.id.btnDialogPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
