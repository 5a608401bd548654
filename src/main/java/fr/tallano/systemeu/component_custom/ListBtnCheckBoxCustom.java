/*
 * A titled row with a checkbox: it inflates a layout holding a title, a checkbox and three
 * separator lines, then sets the title, its colour and the visible lines from XML attributes. The
 * checkbox gets no listener or state here; callers reach it through getCheckBox. initViews must
 * run before applyAttributes, which writes to the views that initViews looks up.
 */
package fr.tallano.systemeu.component_custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.magasinsu.app.R;

public class ListBtnCheckBoxCustom extends RelativeLayout {

    private TextView titleText;

    private CheckBox checkBox;

    private View lineFirst;
    private View lineMiddle;
    private View lineLast;

    public ListBtnCheckBoxCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.ListBtnCheckBoxCustom);

        // These are indices into R.styleable.ListBtnCheckBoxCustom. -1 means unset, so a white title
        // colour is ignored.
        int position = a.getInteger(R.styleable.ListBtnCheckBoxCustom_lbc0_position, -1);
        int titleColor = a.getColor(R.styleable.ListBtnCheckBoxCustom_lbc1_titleColor, -1);
        String title = a.getString(R.styleable.ListBtnCheckBoxCustom_lbc2_title);

        // A missing title attribute gives null, which setText shows as an empty title.
        titleText.setText(title);
        if(titleColor != -1) titleText.setTextColor(titleColor);

        // 1 shows the first and middle lines, 2 only the middle, 3 only the last; unset (-1) or
        // any other value shows first and last, hiding the middle.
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

        a.recycle();
    }

    public void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root, the layout's root layout_ attributes are dropped and addView applies
        // default wrap-content parameters.
        View view = inflater.inflate(R.layout.l_list_btn_checkbox_custom, null);
        titleText = (TextView) view.findViewById(R.id.TextViewTitle);
        lineFirst = view.findViewById(R.id.layoutLineFirstItem);
        lineMiddle = view.findViewById(R.id.layoutLineMiddleItem);
        lineLast = view.findViewById(R.id.layoutLineLastItem);
        checkBox = (CheckBox) view.findViewById(R.id.CheckBtn);
        addView(view);
    }

    /**
     * Callers read or set the checked state, and attach listeners, on this CheckBox directly.
     */
    public CheckBox getCheckBox(){
        return this.checkBox;
    }

    /**
     * Replaces the title set from XML; the title colour is kept.
     */
    public void setText(String text){
        titleText.setText(text);
    }
}
