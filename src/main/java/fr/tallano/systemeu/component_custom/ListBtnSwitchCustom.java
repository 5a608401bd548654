/*
 * Builds a list-row widget with a title, three line views and a switch from an inflated layout,
 * then styles it from XML attributes. Inflation has to run before applyAttributes, which writes
 * into the looked-up views. Callers reach the switch through getSwitch to read or listen to its
 * state.
 */
package fr.tallano.systemeu.component_custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import fr.magasinsu.app.R;

public class ListBtnSwitchCustom extends RelativeLayout {

	private TextView titleView;
	private View firstLine;
	private View middleLine;
	private View lastLine;
	private Switch switchButton;

	public ListBtnSwitchCustom(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflateLayout();

		applyAttributes(attrs);
	}

	private void applyAttributes(AttributeSet attrs) {

		TypedArray tabAttr = getContext().obtainStyledAttributes(attrs, R.styleable.ListBtnSwitchCustom);
		// An absent type gives -1; like any value outside 1 to 3, it falls into the default
		// branches.
		final int type = tabAttr.getInteger(R.styleable.ListBtnSwitchCustom_lbs0_type, -1);
		final int textColor = tabAttr.getColor(R.styleable.ListBtnSwitchCustom_lbs1_titleColor, -1);
		final String textTitle = tabAttr.getString(R.styleable.ListBtnSwitchCustom_lbs2_title);

		titleView.setText(textTitle);
		// The colour is set only when the attribute exists, so the layout's default text colour
		// otherwise stays.
		if (textColor != -1)
			titleView.setTextColor(textColor);

		// Mapping over the three switches: -1 or unknown shows first and last, 1 shows first and
		// middle, 2 shows middle only, 3 shows last only.
		switch (type) {
			default:
			case -1:
				firstLine.setVisibility(VISIBLE);
				break;

			case 1:
				firstLine.setVisibility(VISIBLE);
				break;

			case 3:
				firstLine.setVisibility(GONE);
				break;

			case 2:
				firstLine.setVisibility(GONE);
				break;
		}

		switch (type) {
			default:
			case -1:
				middleLine.setVisibility(GONE);
				break;

			case 1:
				middleLine.setVisibility(VISIBLE);
				break;

			case 3:
				middleLine.setVisibility(GONE);
				break;

			case 2:
				middleLine.setVisibility(VISIBLE);
				break;
		}

		switch (type) {
			default:
			case -1:
				lastLine.setVisibility(VISIBLE);
				break;

			case 1:
				lastLine.setVisibility(GONE);
				break;

			case 3:
				lastLine.setVisibility(VISIBLE);
				break;

			case 2:
				lastLine.setVisibility(GONE);
				break;

		}

		tabAttr.recycle();
	}

	public void inflateLayout() {

		LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated tree has no parent until addView attaches it as this layout's only child.
		View view = mInflater.inflate(R.layout.l_list_btn_switch_custom, null);

		titleView = (TextView) view.findViewById(R.id.TextViewTitle);
		firstLine = view.findViewById(R.id.layoutLineFirstItem);
		middleLine = view.findViewById(R.id.layoutLineMiddleItem);
		lastLine = view.findViewById(R.id.layoutLineLastItem);
		switchButton = (Switch) view.findViewById(R.id.SwitchBtn);

		addView(view);
	}

	/**
	 * Returns the inflated switch itself, so state changes and listeners go straight to it.
	 */
	public Switch getSwitch() {
		return switchButton;
	}
}
