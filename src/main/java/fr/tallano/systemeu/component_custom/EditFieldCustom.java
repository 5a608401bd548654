/*
 * A labelled input row: it inflates a layout holding a label, an EditText and three separator
 * lines, configures them from XML attributes, and exposes the field's text, hint and label through
 * getters and setters. The constructor must run initViews before applyAttributes, because
 * applyAttributes writes to the views that initViews looks up. Text edits reach an optional
 * TextChangeListener through a TextWatcher registered once in initViews. The watcher reads the
 * listener field at each change, so the listener can be set or replaced at any time. The position
 * value picks which separator lines show, both from XML and later through setPosition.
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
import android.widget.TextView;

import fr.magasinsu.app.R;

public class EditFieldCustom extends RelativeLayout {

    /**
     * Receives the inner EditText's full current text after every change, whether the user typed
     * it or code set it.
     */
    public interface TextChangeListener {
        public void onTextChanged(String text);
    }

    private TextView txtView;
    private EditText editText;
    private View lineFirst;
    private View lineMiddle;
    private View lineLast;

    /**
     * Null until setOnTextChangedListener is called; the watcher skips the callback while it is
     * null.
     */
    private TextChangeListener textChangeListener;

    public EditFieldCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initViews must come first: applyAttributes dereferences txtView, editText and the line
        // views, which are null until it runs.
        initViews();
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.EditFieldCustom);

        // These are indices into R.styleable.EditFieldCustom, and -1 marks an absent attribute.
        // For the colours, -1 is also 0xFFFFFFFF (opaque white), so an explicit white reads as
        // unset and is ignored.
        int inputType = a.getInteger(R.styleable.EditFieldCustom_ef06_inputType, -1);
        int textColor = a.getColor(R.styleable.EditFieldCustom_ef00_textColor, -1);
        String textFont = a.getString(R.styleable.EditFieldCustom_ef01_textFont);
        String value = a.getString(R.styleable.EditFieldCustom_ef02_value);
        String hint = a.getString(R.styleable.EditFieldCustom_ef05_hint);
        int hintColor = a.getColor(R.styleable.EditFieldCustom_ef03_hintColor, -1);
        String hintFont = a.getString(R.styleable.EditFieldCustom_ef04_hintFont);
        String txtValue = a.getString(R.styleable.EditFieldCustom_ef11_txtValue);
        int txtColor = a.getColor(R.styleable.EditFieldCustom_ef08_txtColor, -1);
        String txtFont = a.getString(R.styleable.EditFieldCustom_ef10_txtFont);
        int position = a.getInteger(R.styleable.EditFieldCustom_ef07_position, -1);
        boolean activated = a.getBoolean(R.styleable.EditFieldCustom_ef09_activated, true);

        // A disabled field gets the light blue text colour; a textColor attribute applied below
        // overrides that colour, and the field stays disabled.
        if(!activated){
            editText.setEnabled(activated);
            editText.setTextColor(getResources().getColor(R.color.colorblueLight));
        }

        // position 1 shows the first and middle lines, 2 only the middle, 3 only the last; any
        // other value, including -1 when unset, shows first and last with the middle gone.
        switch (position) {
            case 1:
                lineFirst.setVisibility(View.VISIBLE);
                lineMiddle.setVisibility(View.VISIBLE);
                lineLast.setVisibility(View.GONE);
                break;
            case 2:
                lineFirst.setVisibility(View.GONE);
                lineMiddle.setVisibility(View.VISIBLE);
                lineLast.setVisibility(View.GONE);
                break;
            case 3:
                lineFirst.setVisibility(View.GONE);
                lineMiddle.setVisibility(View.GONE);
                lineLast.setVisibility(View.VISIBLE);
                break;
            default:
                lineFirst.setVisibility(View.VISIBLE);
                lineMiddle.setVisibility(View.GONE);
                lineLast.setVisibility(View.VISIBLE);
                break;
        }

        // setInputType is always called, so any input type set in the inflated layout is replaced,
        // and an unset value (-1) gives plain text. Example: inputType 3 combines the text class
        // with the password variation, so the typed characters are masked.
        switch (inputType) {
            case 1:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 2:
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case 3:
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                break;
            case 4:
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
                break;
            default:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }

        if (textColor != -1) {
            editText.setTextColor(textColor);
        }

        // No listener can be set yet during construction, so this initial value is not forwarded
        // to onTextChanged.
        editText.setText(value);

        // A font that fails to load is logged and skipped, leaving the previous typeface.
        if (textFont != null) {
            try {
                if (textFont.trim().length() > 0) {
                    Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),
                            textFont);
                    editText.setTypeface(typeface);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (hintColor != -1)
            editText.setHintTextColor(hintColor);

        editText.setHint(hint);

        // Applied to the same EditText as textFont, which has a single typeface, so a hintFont
        // replaces textFont for the typed text as well.
        if (hintFont != null) {
            try {
                if (hintFont.trim().length() > 0) {
                    Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),
                            hintFont);
                    editText.setTypeface(typeface);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // txtValue, txtColor and txtFont style the label, not the input.
        txtView.setText(txtValue);
        if (txtColor != -1) {
            txtView.setTextColor(txtColor);
        }

        try {
            if (txtFont != null && txtFont.trim().length() > 0) {
                Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),
                        txtFont);
                txtView.setTypeface(typeface);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        a.recycle();
    }

    public void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the layout's root layout_ attributes are ignored and
        // addView gives it default wrap-content parameters.
        View view = inflater.inflate(R.layout.l_edit_field_custom, null);
        txtView = (TextView) view.findViewById(R.id.TextViewEditFieldCustom);
        editText = (EditText) view.findViewById(R.id.EditTextEditFieldCustom);
        lineFirst = view.findViewById(R.id.layoutLineFirstItem);
        lineMiddle = view.findViewById(R.id.layoutLineMiddleItem);
        lineLast = view.findViewById(R.id.layoutLineLastItem);
        addView(view);

        editText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Called for each edit, including setFieldText and the initial setText; the text
            // passed on is untrimmed, unlike getFieldText.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (textChangeListener != null) {
                    textChangeListener.onTextChanged(s.toString());
                }
            }
        });
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * Returns the text with leading and trailing whitespace removed, e.g. "  abc " gives "abc"; an
     * exception while reading falls back to an empty string.
     */
    public String getFieldText() {
        try {
            return editText.getText().toString().trim();
        } catch (Exception e) {
            return "";
        }
    }

    public String getHintText() {
        return editText.getHint().toString();
    }

    public String getTxtText() {
        return txtView.getText().toString();
    }

    /**
     * Only the inner EditText changes: it is enabled or disabled and recoloured dark or light
     * blue. super.setEnabled is not called, so this layout's own enabled state stays as it was.
     */
    @Override
    public void setEnabled(boolean enabled){
        editText.setEnabled(enabled);
        editText.setTextColor(enabled ? getResources().getColor(R.color.colorblueDark) : getResources().getColor(R.color.colorblueLight));
    }

    public void setFieldText(String text) {
        // Triggers the TextChangeListener, if one is set, with the new text.
        editText.setText(text);
    }

    public void setHintText(String text) {
        editText.setHint(text);
    }

    public void setOnTextChangedListener(final TextChangeListener listener) {
        this.textChangeListener = listener;
    }

    /**
     * Same mapping as the position attribute: 1 shows the first and middle lines, 2 only the
     * middle, 3 only the last, and anything else first and last.
     */
    public void setPosition(int position){
        switch (position){
            case 1:
                lineFirst.setVisibility(View.VISIBLE);
                lineMiddle.setVisibility(View.VISIBLE);
                lineLast.setVisibility(View.GONE);
                break;
            case 2:
                lineFirst.setVisibility(View.GONE);
                lineMiddle.setVisibility(View.VISIBLE);
                lineLast.setVisibility(View.GONE);
                break;
            case 3:
                lineFirst.setVisibility(View.GONE);
                lineMiddle.setVisibility(View.GONE);
                lineLast.setVisibility(View.VISIBLE);
                break;
            default:
                lineFirst.setVisibility(View.VISIBLE);
                lineMiddle.setVisibility(View.GONE);
                lineLast.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void setTxtText(String text){
        txtView.setText(text);
    }


}
