/*
 * Builds the custom widgets directly with attribute sets made by attrs under the app theme, and
 * checks how each reacts to text, clicks and scrolling. It covers the PIN view's digit cap and
 * completion callback, the checked field's mark, the edit field's forwarding and trimming, the
 * email input type, check box and rotate button toggling, and the swipe list's scroll-stop
 * callback. Only the swipe list needs an activity, since it must be laid out before it can scroll.
 */
package fr.tallano.systemeu.component_custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import fr.magasinsu.app.R;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * Wrapping the application in AppTheme lets the views resolve themed attributes when they
     * inflate.
     */
    private final Context context = new android.view.ContextThemeWrapper(
            RuntimeEnvironment.getApplication(), R.style.AppTheme);

    private static AttributeSet attrs(Object... pairs) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        // Takes pairs of attribute id and string value. An odd count runs past the array end, and
        // a wrong type fails the cast.
        for (int i = 0; i < pairs.length; i += 2) {
            builder.addAttribute((Integer) pairs[i], (String) pairs[i + 1]);
        }
        return builder.build();
    }

    @Test
    public void pinEntryReportsThePinOnTheLastDigitAndCapsTheInput() {
        // With 4 digits, the listener fires only when the fourth is appended. Setting 98765 is cut
        // to 9876 and reported once.
        PinEntryView pin = new PinEntryView(context, attrs(R.attr.pe11_numDigits, "4"));
        List<String> pins = new ArrayList<>();
        pin.setOnPinEnteredListener(pins::add);

        pin.getText().append("1");
        pin.getText().append("2");
        pin.getText().append("3");
        assertTrue(pins.isEmpty());
        pin.getText().append("4");
        assertEquals(List.of("1234"), pins);

        pins.clear();
        pin.setText("98765");
        assertEquals(List.of("9876"), pins);
        assertEquals("9876", pin.getText().toString());
    }

    @Test
    public void checkedFieldShowsOkOrFailAndHidesTheMarkWhenEmptied() {
        EditTextFieldCheckedCustom field = new EditTextFieldCheckedCustom(context, attrs());
        View mark = field.findViewById(R.id.imageChecked);
        // The mark starts invisible; showOk and showFail set the checked state with the mark
        // visible, and emptying the field hides it again.
        assertEquals(View.INVISIBLE, mark.getVisibility());

        field.showOk();
        assertTrue(field.isChecked());
        assertEquals(View.VISIBLE, mark.getVisibility());
        field.showFail();
        assertFalse(field.isChecked());

        field.setFieldText("");
        assertEquals(View.INVISIBLE, mark.getVisibility());
    }

    @Test
    public void editFieldForwardsEditsAndTrimsItsText() {
        EditFieldCustom field = new EditFieldCustom(context,
                attrs(R.attr.ef02_value, "initial", R.attr.ef11_txtValue, "Ville"));
        assertEquals("initial", field.getFieldText());
        assertEquals("Ville", field.getTxtText());
        List<String> edits = new ArrayList<>();
        field.setOnTextChangedListener(edits::add);

        // The listener gets the raw text, spaces included, while getFieldText returns it trimmed.
        field.setFieldText("  Lyon ");
        assertEquals(List.of("  Lyon "), edits);
        assertEquals("Lyon", field.getFieldText());
    }

    @Test
    public void emailInputTypeIsATextClass() {
        // Attribute value 4 must give a text class with the email-address variation; each part is
        // checked through its own mask.
        EditFieldCustom field = new EditFieldCustom(context, attrs(R.attr.ef06_inputType, "4"));
        int type = field.getEditText().getInputType();
        assertEquals(InputType.TYPE_CLASS_TEXT, type & InputType.TYPE_MASK_CLASS);
        assertEquals(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, type & InputType.TYPE_MASK_VARIATION);
    }

    @Test
    public void checkBoxTogglesOnClickAndNotifiesOnlyThen() {
        TallanoCheckBox box = new TallanoCheckBox(context, attrs(
                R.attr.tcb01_iconOff, "@drawable/check_off", R.attr.tcb02_iconOn, "@drawable/check_on",
                R.attr.tcb06_textColor, "@color/colorblueDark", R.attr.tcb12_textSize, "@dimen/c_ticket_month_height"));
        List<Boolean> changes = new ArrayList<>();
        box.setOnCheckedChangeListener((view, isChecked) -> changes.add(isChecked));

        // Two clicks report true then false; setChecked(true) called from code notifies no one.
        box.performClick();
        box.performClick();
        box.setChecked(true);
        assertEquals(List.of(true, false), changes);

        // The label is the box's second child and takes its color and size from the attributes.
        TextView label = (TextView) box.getChildAt(1);
        assertEquals(context.getResources().getColor(R.color.colorblueDark), label.getCurrentTextColor());
        assertEquals(context.getResources().getDimension(R.dimen.c_ticket_month_height), label.getTextSize(), 0.01f);
    }

    @Test
    public void rotateButtonTogglesOnlyWhenSelectableAndAlwaysNotifies() {
        RotateButton selectable = new RotateButton(context, attrs(R.attr.rb1_selectable, "true"));
        RotateButton fixed = new RotateButton(context, attrs());
        List<RotateButton> rotations = new ArrayList<>();
        selectable.setListener(rotations::add);
        fixed.setListener(rotations::add);

        // Both buttons notify on click, but only the selectable one flips isSelected.
        selectable.performClick();
        fixed.performClick();
        assertTrue(selectable.isSelected());
        assertFalse(fixed.isSelected());
        assertEquals(List.of(selectable, fixed), rotations);
    }

    @Test
    public void swipeListReportsOnceTheScrollStops() {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ListViewSwipeCustom list = new ListViewSwipeCustom(activity, attrs());
        View content = new View(activity);
        // A 5000-wide child gives the list room to scroll once it is laid out in the activity.
        content.setMinimumWidth(5000);
        list.addView(content);
        activity.setContentView(list);
        ShadowLooper.idleMainLooper();
        int[] stops = {0};
        list.setOnScrollStoppedListener(() -> stops[0]++);

        // Scroll checking must be started before the scroll. No report comes after the first 100
        // ms; exactly one comes after the second.
        list.startScrollCheck();
        list.scrollTo(300, 0);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(0, stops[0]);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(1, stops[0]);
    }
}
