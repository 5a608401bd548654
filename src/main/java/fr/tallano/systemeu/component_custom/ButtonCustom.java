/*
 * A Button whose typeface comes from an asset font named in its XML attributes; all other
 * attributes go to the Button constructor unchanged.
 */
package fr.tallano.systemeu.component_custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import fr.magasinsu.app.R;

public class ButtonCustom extends Button {

    public ButtonCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Skipped in the layout editor preview, where isInEditMode() is true, so the preview shows
        // the default font.
        if (!isInEditMode()) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                    R.styleable.ButtonCustom, 0, 0);
            try {
                // The font is an asset path. A null or blank value keeps the
                // default typeface.
                String fontValue = a.getString(R.styleable.ButtonCustom_bc0_font);
                if (fontValue != null && fontValue.trim().length() > 0) {
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(),
                            fontValue);
                    setTypeface(typeface);
                }
            } finally {
                // Runs even if createFromAsset throws; that exception still leaves the
                // constructor.
                a.recycle();
            }
        }
    }

}
