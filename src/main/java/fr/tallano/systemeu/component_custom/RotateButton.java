/*
 * Builds a clickable row with a title and an arrow image from an inflated layout, and keeps its
 * own selected flag in place of the View one. Setup reads the title, the selectable and selected
 * flags and a background from XML attributes. A click toggles the selection only when the row is
 * selectable, and it notifies the OnRotateListener on every click. The arrow points up or down
 * with the selection when selectable, and right otherwise.
 */
package fr.tallano.systemeu.component_custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.magasinsu.app.R;

public class RotateButton extends LinearLayout implements View.OnClickListener {

	private TextView titleText;

	private ImageView arrowImage;

	private OnRotateListener listener;

	/**
	 * Holds the state that isSelected and setSelected work with; the View's own selected state is
	 * not touched.
	 */
	private boolean selected;
	
	private boolean selectable;

	public RotateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	private View inflateLayout() {
		LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = mInflater.inflate(R.layout.rotate_button, null);
		return v;
	}

	private void init(AttributeSet attrs) {
		View v = inflateLayout();
		arrowImage = (ImageView) v.findViewById(R.id.rotateViewImage);
		titleText = (TextView) v.findViewById(R.id.rotateViewTitle);
		setUpInitialState(attrs);
		addView(v);
		setOnClickListener(this);
	}

	private void setUpInitialState(AttributeSet attrs) {
		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.RotateButton);
		setBackgroundDrawable(ta.getDrawable(R.styleable.RotateButton_rb0_background));

		titleText.setText(ta.getString(R.styleable.RotateButton_rb3_title));
		// Selectable is set before selected, because updateArrow only changes the image when
		// selectable is already true.
		setSelectable(ta.getBoolean(R.styleable.RotateButton_rb1_selectable, false));
		setSelected(ta.getBoolean(R.styleable.RotateButton_rb2_selected, false));
		
		if (!selectable) {
			// A non-selectable button shows a fixed right arrow, which updateArrow never replaces.
			arrowImage.setImageDrawable(getResources().getDrawable(R.drawable.arrow_white_right));
		}
		ta.recycle();
	}
	
	@Override
	public boolean isSelected() {
		return this.selected;
	}

	@Override
	public void onClick(View v) {
		if (selectable) {
			setSelected(!isSelected());
		}
		// The listener runs after any toggle, so it reads the new state through isSelected.
		if (listener != null)
			listener.onRotate(this);
	}

	public void setListener(OnRotateListener listener) {
		this.listener = listener;
	}

	/**
	 * Changing this later does not redraw the arrow until setSelected is called again.
	 */
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}
	
	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
		updateArrow(selected);
		
	}

	private void updateArrow(boolean selected) {
		// A selected button shows the up arrow and an unselected one the down arrow.
		if (selectable) {
			if (isSelected()) {
				arrowImage.setImageDrawable(getResources().getDrawable(R.drawable.arrow_white_top));
			} else {
				arrowImage.setImageDrawable(getResources().getDrawable(R.drawable.arrow_white_down));
			}
		}
	}

	public static interface OnRotateListener {

		public void onRotate(RotateButton view);
	};
}
