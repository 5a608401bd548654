/*
 * An EditText that, outside the layout editor, loads an asset font named by its etc0_font
 * attribute and applies it as its typeface; a null or blank name keeps the default.
 */
package fr.tallano.systemeu.component_custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import fr.magasinsu.app.R;

public class EditTextCustom extends EditText {

    public EditTextCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                    R.styleable.EditTextCustom, 0, 0);
            try {
                String fontValue = a.getString(R.styleable.EditTextCustom_etc0_font);
                if (fontValue != null && fontValue.trim().length() > 0) {
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(),
                            fontValue);
                    setTypeface(typeface);
                }
            } finally {
                // Recycled in finally, so a failed font load still returns the TypedArray before
                // the exception leaves the constructor.
                a.recycle();
            }
        }
    }

}
