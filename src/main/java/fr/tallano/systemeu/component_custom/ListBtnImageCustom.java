/*
 * Builds a list-row widget from an inflated layout that holds a title, an image and three line
 * views, then styles it from XML attributes. The constructor must inflate first, because
 * applyAttributes writes into the views that inflation looks up. The type attribute chooses which
 * of the three lines stay visible, and setTextViewTitle replaces the title afterwards.
 */
package fr.tallano.systemeu.component_custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.magasinsu.app.R;

public class ListBtnImageCustom extends RelativeLayout {

	private TextView titleView;
	private ImageView buttonImage;
	private View firstLine;
	private View middleLine;
	private View lastLine;

	public ListBtnImageCustom(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflateLayout();

		applyAttributes(attrs);
	}

	private void applyAttributes(AttributeSet attrs) {

		TypedArray tabAttr = getContext().obtainStyledAttributes(attrs, R.styleable.ListBtnImageCustom);
		// A missing type reads as -1, which the three switches below treat the same way as any
		// unknown value.
		final int type = tabAttr.getInteger(R.styleable.ListBtnImageCustom_lbi0_type, -1);
		final int textColor = tabAttr.getColor(R.styleable.ListBtnImageCustom_lbi2_titleColor, -1);
		final String textTitle = tabAttr.getString(R.styleable.ListBtnImageCustom_lbi3_title);
		final int buttonImageRef = tabAttr.getResourceId(R.styleable.ListBtnImageCustom_lbi1_image, -1);

		titleView.setText(textTitle);
		// The colour and the image are applied only when the attribute was given, so otherwise the
		// inflated layout's own values stay.
		if (textColor != -1)
			titleView.setTextColor(textColor);

		if (buttonImageRef != -1)
			buttonImage.setImageResource(buttonImageRef);

		// Taken across the three switches, the line visibility per type is: -1 or unknown shows
		// first and last; 1 shows first and middle; 2 shows only middle; 3 shows only last.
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

		// Recycled only after every value has been read, since a recycled TypedArray must not be
		// used again.
		tabAttr.recycle();
	}

	public void inflateLayout() {

		LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent and attached by addView below, so this layout holds the inflated
		// tree as its single child.
		View view = mInflater.inflate(R.layout.l_list_btn_image_custom, null);

		titleView = (TextView) view.findViewById(R.id.TextViewTitle);
		buttonImage = (ImageView) view.findViewById(R.id.ImageViewBtn);
		firstLine = view.findViewById(R.id.layoutLineFirstItem);
		middleLine = view.findViewById(R.id.layoutLineMiddleItem);
		lastLine = view.findViewById(R.id.layoutLineLastItem);

		addView(view);
	}

	public void setTextViewTitle(String s) {
		titleView.setText(s);
	}
}
