package styles;

import fr.magasinsu.app.R;

/**
 * The attribute sets the custom views read with obtainStyledAttributes (res/values/attrs.xml).
 */
public final class ViewStyles {

    public static final int[] BUTTON_CUSTOM = R.styleable.ButtonCustom;
    public static final int[] EDIT_TEXT_CUSTOM = R.styleable.EditTextCustom;
    public static final int[] EDIT_FIELD_CUSTOM = R.styleable.EditFieldCustom;
    public static final int[] LIST_BTN_CHECK_BOX_CUSTOM = R.styleable.ListBtnCheckBoxCustom;
    public static final int[] listBtnImageCustom = R.styleable.ListBtnImageCustom;
    public static final int[] listBtnSwitchCustom = R.styleable.ListBtnSwitchCustom;
    public static final int[] pinEntryView = R.styleable.PinEntryView;
    public static final int[] rotateButton = R.styleable.RotateButton;
    public static final int[] tallanoCheckBox = R.styleable.TallanoCheckBox;

    private ViewStyles() {
    }
}
