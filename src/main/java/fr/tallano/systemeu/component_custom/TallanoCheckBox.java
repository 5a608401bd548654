/*
 * Builds a checkbox from an ImageView icon and a TextView label in a horizontal layout, styled by
 * XML attributes and toggled by clicks. The constructor must add both views before applying
 * attributes, because the attribute code edits their layout params and then re-adds them in the
 * order the type attribute asks for. The checked state lives in a field; clicks report changes to
 * the listener, while setChecked does not. The icon background follows the checked state.
 */
package fr.tallano.systemeu.component_custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.magasinsu.app.R;

public class TallanoCheckBox extends LinearLayout implements View.OnClickListener {

	private ImageView iconView;
	private TextView labelView;

	private boolean checked;

	private int checkedDrawable;
	private int uncheckedDrawable;

	private OnCheckedChangeListener checkChangeListener;

	public TallanoCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
		applyAttributes(attrs);
		setChecked(false);

	}

	private void applyAttributes(AttributeSet attrs) {
		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.TallanoCheckBox);
		// These reads replace the check_on and check_off defaults set in initViews; a missing
		// attribute leaves -1, and updateIcon then sets no background.
		checkedDrawable = ta.getResourceId(R.styleable.TallanoCheckBox_tcb02_iconOn, -1);
		uncheckedDrawable = ta.getResourceId(R.styleable.TallanoCheckBox_tcb01_iconOff, -1);

		// Width and height are ids of dimension resources, converted to pixels below.
		int width = ta.getResourceId(R.styleable.TallanoCheckBox_tcb03_iconWidth, -1);
		int height = ta.getResourceId(R.styleable.TallanoCheckBox_tcb00_iconHeight, -1);

		if (width != -1) {
			int imgWidth = getResources().getDimensionPixelSize(width);
			((LayoutParams) iconView.getLayoutParams()).width = imgWidth;
		}

		if (height != -1) {
			int imgHeight = getResources().getDimensionPixelSize(height);
			((LayoutParams) iconView.getLayoutParams()).height = imgHeight;
		}
		final int textGravity = ta.getInt(R.styleable.TallanoCheckBox_tcb07_textGravity, -1);

		// When a gravity is given, the label fills the remaining width so that the gravity has
		// room to act, and an icon with a set height is centred vertically.
		if (textGravity != -1) {
			if (height != -1) {
				((LayoutParams) iconView.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
			} else {
				iconView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
			labelView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			labelView.setGravity(textGravity);
		}

		// With no attribute, each padding defaults to 10 raw pixels, not density-scaled units.
		float paddingLeft = ta.getDimension(R.styleable.TallanoCheckBox_tcb09_paddingLeft, 10);
		float paddingTop = ta.getDimension(R.styleable.TallanoCheckBox_tcb11_paddingTop, 10);
		float paddingRight = ta.getDimension(R.styleable.TallanoCheckBox_tcb10_paddingRight, 10);
		float paddingBottom = ta.getDimension(R.styleable.TallanoCheckBox_tcb08_paddingBottom, 10);

		labelView.setPadding((int) paddingLeft, (int) paddingTop, (int) paddingRight, (int) paddingBottom);

		final int textId = ta.getResourceId(R.styleable.TallanoCheckBox_tcb05_text, -1);
		final int colorId = ta.getResourceId(R.styleable.TallanoCheckBox_tcb06_textColor, -1);
		final int textSizeId = ta.getResourceId(R.styleable.TallanoCheckBox_tcb12_textSize, -1);
		final int textAppearenceId = ta.getResourceId(R.styleable.TallanoCheckBox_tcb13_textStyle, -1);

		if (textId != -1)
			labelView.setText(textId);
		if (colorId != -1)
			labelView.setTextColor(getResources().getColor(colorId));

		if (textSizeId != -1) {
			float textSize = getResources().getDimension(textSizeId);
			labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		if (textAppearenceId != -1)
			labelView.setTextAppearance(getContext(), textAppearenceId);

		int type = ta.getInt(R.styleable.TallanoCheckBox_tcb04_type, -1);
		// The views are taken out and re-added to set the order, and each keeps its layout params.
		// Type 1 puts the label before the icon; any other value puts the icon first.
		removeAllViews();

		if (type == 1) {
			addView(labelView);
			addView(iconView);
		} else {
			addView(iconView);
			addView(labelView);
		}
		ta.recycle();
	}

	private void initViews() {
		iconView = new ImageView(getContext());
		labelView = new TextView(getContext());
		checkedDrawable = R.drawable.check_on;
		uncheckedDrawable = R.drawable.check_off;
		setOrientation(HORIZONTAL);
		addView(iconView);
		addView(labelView);
		setOnClickListener(this);
	}

	private void setCheckedInternal(boolean checked, boolean notify) {
		this.checked = checked;
		// The listener runs before the icon updates, and receives the new value.
		if (checkChangeListener != null && notify)
			checkChangeListener.onCheckedChanged(this, checked);
		updateIcon();
	}

	private void updateIcon() {
		// Sets nothing unless both drawables are known, leaving the current background.
		if (checkedDrawable != -1 && uncheckedDrawable != -1) {
			if (checked) {
				iconView.setBackgroundResource(checkedDrawable);
			} else {
				iconView.setBackgroundResource(uncheckedDrawable);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// A click flips the state and always notifies.
		setCheckedInternal(!checked, true);

	}

	/**
	 * Sets the state silently; the constructor uses it to draw the first icon without a callback.
	 */
	public void setChecked(boolean checked) {
		setCheckedInternal(checked, false);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		checkChangeListener = listener;
	}

	public void setText(String text) {
		labelView.setText(text);
	}

	public static interface OnCheckedChangeListener {

		public void onCheckedChanged(TallanoCheckBox view, boolean isChecked);
	}
}
