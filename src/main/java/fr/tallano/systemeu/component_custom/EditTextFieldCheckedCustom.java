/*
 * An input row with a status icon: it inflates an EditText, an initially invisible check image and
 * three separator lines, styles them from the EditFieldCustom attribute set, and forwards focus
 * and text changes to optional listeners. Callers run their own validation and report the outcome
 * through showOk or showFail. Those two methods set both the icon and the checked flag that
 * isChecked returns. setCheckedVisibility, and setFieldText with empty text, only hide or show the
 * icon and leave the flag unchanged. As with the other field rows, initViews must run before
 * applyAttributes.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import fr.magasinsu.app.R;

public class EditTextFieldCheckedCustom extends RelativeLayout {

    public interface FocusChangeListener {
        /**
         * Gets true when the inner EditText gains focus and false when it loses it.
         */
        public void onFocusChanged(Boolean text);
    }

    public interface TextChangeListener {
        public void onTextChanged(String text);
    }

    private FocusChangeListener focusChangeListener;
    private TextChangeListener textChangeListener;


    private EditText editText;
    private ImageView checkedImage;
    /**
     * Last outcome reported by showOk or showFail; false until one of them is called.
     */
    private boolean checked = false;

    private View lineFirst;
    private View lineMiddle;
    private View lineLast;

    public EditTextFieldCheckedCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        // Reads the EditFieldCustom styleable, so this view is configured in XML with that set's
        // attributes.
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.EditFieldCustom);

        // These attributes are the ones of EditFieldCustom. -1 means unset,
        // so a white colour is treated as unset.
        int inputType = a.getInteger(R.styleable.EditFieldCustom_ef06_inputType, -1);
        int textColor = a.getColor(R.styleable.EditFieldCustom_ef00_textColor, -1);
        String textFont = a.getString(R.styleable.EditFieldCustom_ef01_textFont);
        String value = a.getString(R.styleable.EditFieldCustom_ef02_value);
        String hint = a.getString(R.styleable.EditFieldCustom_ef05_hint);
        int hintColor = a.getColor(R.styleable.EditFieldCustom_ef03_hintColor, -1);
        String hintFont = a.getString(R.styleable.EditFieldCustom_ef04_hintFont);
        int txtColor = a.getColor(R.styleable.EditFieldCustom_ef08_txtColor, -1);
        String txtFont = a.getString(R.styleable.EditFieldCustom_ef10_txtFont);
        int position = a.getInteger(R.styleable.EditFieldCustom_ef07_position, -1);
        boolean activated = a.getBoolean(R.styleable.EditFieldCustom_ef09_activated, true);

        // A disabled field starts in light blue; later colour steps may replace that colour.
        if(!activated){
            editText.setEnabled(activated);
            editText.setTextColor(getResources().getColor(R.color.colorblueLight));
        }

        // 1 shows the first and middle lines, 2 only the middle, 3 only the last; anything else,
        // -1 included, shows first and last.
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

        // There is no email case here: a value of 4 falls to the default and gives plain text, as
        // does an unset attribute.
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
            default:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }

        if (textColor != -1) {
            editText.setTextColor(textColor);
        }

        editText.setText(value);

        // A missing or unreadable font is logged and skipped, keeping the current typeface.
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

        // An unset hint colour falls back to light blue rather than the theme default.
        if (hintColor != -1)
            editText.setHintTextColor(hintColor);
        else
            editText.setHintTextColor(getResources().getColor(R.color.colorblueLight));

        // Index 8 colours the input text. It is applied after textColor and after the disabled
        // colour, so the text ends up with txtColor, or dark blue on an enabled field; a disabled
        // one keeps textColor or the light blue.
        if (txtColor != -1)
            editText.setTextColor(txtColor);
        else if (activated)
            editText.setTextColor(getResources().getColor(R.color.colorblueDark));

        editText.setHint(hint);

        // Set on the same EditText as textFont, so a hintFont replaces textFont for the typed text
        // too.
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

        try {
            if (txtFont != null && txtFont.trim().length() > 0) {
                Typeface.createFromAsset(getContext().getAssets(),
                        txtFont);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        a.recycle();
    }

    public void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.l_edit_text_field_checked_custom, null);
        editText = (EditText) view.findViewById(R.id.EditTextEditFieldCustom);
        checkedImage = (ImageView) view.findViewById(R.id.imageChecked);
        // INVISIBLE rather than GONE keeps the icon's space in the layout.
        checkedImage.setVisibility(View.INVISIBLE);
        lineFirst = view.findViewById(R.id.layoutLineFirstItem);
        lineMiddle = view.findViewById(R.id.layoutLineMiddleItem);
        lineLast = view.findViewById(R.id.layoutLineLastItem);
        addView(view);

        // This is View.OnFocusChangeListener, inherited from View, not this class's
        // FocusChangeListener; it relays each focus change of the inner EditText.
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(focusChangeListener != null){
                    focusChangeListener.onFocusChanged(hasFocus);
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Fires for typed and programmatic changes alike, including the initial setText, which
            // happens while no listener is set yet and so is not forwarded.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (textChangeListener != null) {
                    textChangeListener.onTextChanged(s.toString());
                }
            }
        });
    }

    public boolean isChecked(){
        return checked;
    }

    /**
     * Marks the field invalid and shows the fail drawable; the icon stays visible until
     * setCheckedVisibility(false) or an empty setFieldText hides it.
     */
    public void showFail(){
        checked = false;
        checkedImage.setImageDrawable(getResources().getDrawable(R.drawable.fail));
        checkedImage.setVisibility(View.VISIBLE);
    }

    /**
     * Marks the field valid and shows the ok drawable, which stays visible in the same way.
     */
    public void showOk(){
        checked = true;
        checkedImage.setImageDrawable(getResources().getDrawable(R.drawable.ok));
        checkedImage.setVisibility(View.VISIBLE);
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * Returns the trimmed text; an exception while reading yields an empty string.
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

    /**
     * Changes only the icon's visibility; isChecked keeps its last value.
     */
    public void setCheckedVisibility(boolean bool){
        checkedImage.setVisibility(bool ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Setting text notifies the TextChangeListener; clearing the field also hides the icon, but
     * the checked flag is kept.
     */
    public void setFieldText(String text) {
        editText.setText(text);
        if(text.isEmpty()){
            setCheckedVisibility(false);
        }
    }

    public void setHintText(String text) {
        editText.setHint(text);
    }

    /**
     * This overload takes this class's FocusChangeListener and does not replace
     * View.setOnFocusChangeListener. The listener receives the inner EditText's focus, not this
     * layout's.
     */
    public void setOnFocusChangeListener(final FocusChangeListener listener) {
        this.focusChangeListener = listener;
    }

    public void setOnTextChangedListener(final TextChangeListener listener) {
        this.textChangeListener = listener;
    }

}
