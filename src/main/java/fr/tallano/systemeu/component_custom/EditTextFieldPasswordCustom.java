/*
 * A password input row built on a Material TextInputEditText: it inflates a layout holding that
 * field, styles it from the EditFieldCustom attributes, and forwards focus and text changes to
 * optional listeners. initViews must run before applyAttributes, which writes to passwordField.
 * Unlike the other field rows, it looks up no label or separator lines, and it does not read
 * txtValue. getEditText exposes the field typed as a plain EditText.
 */
package fr.tallano.systemeu.component_custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.android.material.textfield.TextInputEditText;

import fr.magasinsu.app.R;

public class EditTextFieldPasswordCustom extends RelativeLayout {

    public interface FocusChangeListener
    {
        public void onFocusChanged(Boolean text);
    }

    public interface TextChangeListener
    {
        public void onTextChanged(String text);
    }


    /**
     * The only child view held; every attribute, listener and accessor below goes through it.
     */
    private TextInputEditText passwordField;

    private FocusChangeListener focusChangeListener;
    private TextChangeListener textChangeListener;

    public EditTextFieldPasswordCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        // Order matters: applyAttributes uses passwordField, which initViews assigns.
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.EditFieldCustom);

        // These are R.styleable.EditFieldCustom indices, with -1 meaning unset. Index 7 (position) is not
        // read here.
        int inputType = a.getInteger(R.styleable.EditFieldCustom_ef06_inputType, -1);
        int textColor = a.getColor(R.styleable.EditFieldCustom_ef00_textColor, -1);
        String textFont = a.getString(R.styleable.EditFieldCustom_ef01_textFont);
        String value = a.getString(R.styleable.EditFieldCustom_ef02_value);
        String hint = a.getString(R.styleable.EditFieldCustom_ef05_hint);
        int hintColor = a.getColor(R.styleable.EditFieldCustom_ef03_hintColor, -1);
        String hintFont = a.getString(R.styleable.EditFieldCustom_ef04_hintFont);
        int txtColor = a.getColor(R.styleable.EditFieldCustom_ef08_txtColor, -1);
        String txtFont = a.getString(R.styleable.EditFieldCustom_ef10_txtFont);
        boolean activated = a.getBoolean(R.styleable.EditFieldCustom_ef09_activated, true);

        // A disabled field starts in light blue; the later colour steps can replace that colour.
        if(!activated){
            passwordField.setEnabled(activated);
            passwordField.setTextColor(getResources().getColor(R.color.colorblueLight));
        }

        // inputType is applied unconditionally, replacing whatever the layout set. When the
        // attribute is unset the field gets TYPE_CLASS_TEXT, which shows the characters; only
        // value 3 adds the password variation that masks them.
        switch (inputType) {
            case 1:
                passwordField.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 2:
                passwordField.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case 3:
                passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                break;
            default:
                passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }

        if (textColor != -1) {
            passwordField.setTextColor(textColor);
        }

        // The text watcher is already attached, but no listener can exist yet, so this initial
        // value is not forwarded.
        passwordField.setText(value);

        // Font load failures are printed and ignored, keeping the previous typeface.
        if (textFont != null) {
            try {
                if (textFont.trim().length() > 0) {
                    Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),
                            textFont);
                    passwordField.setTypeface(typeface);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Without a hintColor the hint is light blue.
        if (hintColor != -1)
            passwordField.setHintTextColor(hintColor);
        else
            passwordField.setHintTextColor(getResources().getColor(R.color.colorblueLight));

        // Applied after textColor and the disabled colour, so the final text colour is txtColor, or
        // dark blue on an enabled field; a disabled one keeps textColor or the light blue.
        if (txtColor != -1)
            passwordField.setTextColor(txtColor);
        else if (activated)
            passwordField.setTextColor(getResources().getColor(R.color.colorblueDark));

        passwordField.setHint(hint);

        // Set after textFont on the same field, so hintFont wins when both are present, and txtFont
        // below wins over both.
        if (hintFont != null) {
            try {
                if (hintFont.trim().length() > 0) {
                    Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),
                            hintFont);
                    passwordField.setTypeface(typeface);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        try {
            if (txtFont != null && txtFont.trim().length() > 0) {
                Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),
                        txtFont);
                passwordField.setTypeface(typeface);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        a.recycle();
    }

    public void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root and added with default RelativeLayout parameters, so the
        // layout's root layout_ attributes do not apply.
        View view = inflater.inflate(R.layout.l_edit_text_field_password_custom, null);
        // Looked up by the same id that the other field rows use for their EditText.
        passwordField = (com.google.android.material.textfield.TextInputEditText) view.findViewById(R.id.EditTextEditFieldCustom);
        addView(view);

        // Relays each focus change of the password field, as a Boolean, to the FocusChangeListener
        // when one is set.
        passwordField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(focusChangeListener != null){
                    focusChangeListener.onFocusChanged(hasFocus);
                }
            }
        });

        passwordField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Passes the untrimmed text on every change, whether typed or set through
            // setFieldText.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (textChangeListener != null) {
                    textChangeListener.onTextChanged(s.toString());
                }
            }
        });
    }

    public EditText getEditText() {
        return passwordField;
    }

    /**
     * Returns the trimmed text, so leading or trailing spaces in a password are dropped: "  pw1 "
     * gives "pw1". A read error gives an empty string.
     */
    public String getFieldText() {
        try {
            return passwordField.getText().toString().trim();
        } catch (Exception e) {
            return "";
        }
    }

    public String getHintText() {
        return passwordField.getHint().toString();
    }

    /**
     * Triggers the TextChangeListener with the new text if one is set.
     */
    public void setFieldText(String text) {
        passwordField.setText(text);
    }

    public void setHintText(String text) {
        passwordField.setHint(text);
    }

    /**
     * This overloads rather than overrides View.setOnFocusChangeListener, because the parameter
     * type differs; the focus reported is that of the inner field.
     */
    public void setOnFocusChangeListener(final FocusChangeListener listener) {
        this.focusChangeListener = listener;
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setOnTextChangedListener(final TextChangeListener listener) {
        this.textChangeListener = listener;
    }

}
