/*
 * Shows a PIN as a row of digit boxes fed by one transparent, cursorless EditText, which receives
 * all the typing. The digit views are children 0 to digits-1 and the EditText is child number
 * digits; layout, measuring and the text watcher all rely on that order. Typing refreshes each
 * box's background and accent, and a full-length entry is reported to the OnPinEnteredListener.
 * The entered text survives recreation through PinSavedState.
 */
package fr.tallano.systemeu.component_custom;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import fr.magasinsu.app.R;

public class PinEntryView extends ViewGroup {
	private EditText input;
	private boolean accentRequiresFocus;
	private int accentColor;
	private int accentType;
	private int accentWidth;
	private int digitBackground;
	private int digitElevation;
	private int digitHeight;
	private int digitSpacing;
	private int digitTextColor;
	private int digitTextSize;
	private int digitWidth;
	private int digits;
	private int inputType;
	private OnFocusChangeListener focusChangeListener;
	private OnPinEnteredListener pinEnteredListener;
	private String mask = "*";

	public PinEntryView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PinEntryView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TypedArray tabAttr = getContext()
				.obtainStyledAttributes(attrs, R.styleable.PinEntryView);

		// The defaults are four digits and numeric input; digits sets both the number of boxes and
		// the EditText's length limit.
		digits = tabAttr.getInt(R.styleable.PinEntryView_pe11_numDigits, 4);
		inputType = tabAttr.getInt(R.styleable.PinEntryView_pe13_pinInputType,
				EditorInfo.TYPE_CLASS_NUMBER);

		DisplayMetrics metrics = getResources().getDisplayMetrics();

		accentType = tabAttr.getInt(R.styleable.PinEntryView_pe01_accentType, 0);
		digitWidth = tabAttr.getDimensionPixelSize(R.styleable.PinEntryView_pe09_digitWidth,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						50, metrics));
		digitHeight = tabAttr.getDimensionPixelSize(R.styleable.PinEntryView_pe05_digitHeight,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						50, metrics));
		digitSpacing = tabAttr.getDimensionPixelSize(R.styleable.PinEntryView_pe06_digitSpacing,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						20, metrics));
		digitTextSize = tabAttr.getDimensionPixelSize(
				R.styleable.PinEntryView_pe08_digitTextSize,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15,
						metrics));
		accentWidth = tabAttr.getDimensionPixelSize(R.styleable.PinEntryView_pe02_accentWidth,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
						metrics));
		// Below Lollipop the elevation stays 0, so the offsets in onLayout and onMeasure vanish.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			digitElevation = tabAttr.getDimensionPixelSize(
					R.styleable.PinEntryView_pe04_digitElevation, 0);
		}

		Resources.Theme theme = getContext().getTheme();
		TypedValue typedValue = new TypedValue();

		theme.resolveAttribute(android.R.attr.windowBackground, typedValue,
				true);
		// Without an attribute, the background is the resource id behind the theme's
		// windowBackground.
		digitBackground = tabAttr.getResourceId(R.styleable.PinEntryView_pe03_digitBackground,
				typedValue.resourceId);

		TypedValue textColorValue = new TypedValue();
		theme.resolveAttribute(android.R.attr.textColorPrimary, textColorValue,
				true);
		// The theme's primary text colour may resolve to a resource, which is then looked up, or
		// to a raw colour held in data.
		digitTextColor = tabAttr.getColor(R.styleable.PinEntryView_pe07_digitTextColor,
				textColorValue.resourceId > 0 ? getResources().getColor(
						textColorValue.resourceId) : textColorValue.data);
		// The accent bar falls back to the theme's accent colour.
		TypedValue accentValue = new TypedValue();
		theme.resolveAttribute(android.R.attr.colorAccent, accentValue, true);
		accentColor = tabAttr.getColor(R.styleable.PinEntryView_pe12_pinAccentColor, accentValue.data);
		// The mask keeps its "*" default unless the attribute is present.
		if (tabAttr.getString(R.styleable.PinEntryView_pe10_mask) != null) {
			mask = tabAttr.getString(R.styleable.PinEntryView_pe10_mask);
		}
		accentRequiresFocus = tabAttr.getBoolean(R.styleable.PinEntryView_pe00_accentRequiresFocus, true);

		tabAttr.recycle();

		// Called last, because the digit views copy the sizes and colours read above, and
		// DigitView takes accentColor when it is built.
		initViews();
	}

	private void initViews() {
		for (int i = 0; i < digits; i++) {
			TextView tv = new DigitView(getContext());
			tv.setWidth(digitWidth);
			tv.setHeight(digitHeight);
			tv.setBackgroundResource(digitBackground);
			tv.setTextColor(digitTextColor);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, digitTextSize);
			tv.setGravity(Gravity.CENTER);
			addView(tv);
		}

		// Added after the digit views so that it sits at child index digits.
		input = new EditText(getContext());
		input.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));
		input.setTextColor(getResources().getColor(
				android.R.color.transparent));
		input.setCursorVisible(false);
		// Caps the input at digits characters, so the text watcher never sees more than one
		// character per box.
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				digits) });
		input.setInputType(inputType);
		input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		input.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// accentType 1 highlights every box; 2 highlights only the next empty box, or the
				// last box once all are filled. With 4 digits, a length of 2 selects box 2, and a
				// length of 4 selects box 3.
				int len = input.getText().length();
				for (int i = 0; i < digits; i++) {
					View child = getChildAt(i);
					child.setSelected(hasFocus
							&& (accentType == 1 || (accentType == 2
									&& (i == len || (i == digits - 1 && len == digits)))));
				}

				// Keeps the caret at the end, so new characters append and deletions remove the
				// last digit.
				input.setSelection(len);

				if (focusChangeListener != null) {
					// Outside listeners are told about focus changes of the hidden EditText as if
					// PinEntryView itself had changed focus.
					focusChangeListener.onFocusChange(PinEntryView.this,
							hasFocus);
				}
			}
		});

		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				int len = s.length();
	
				for (int i = 0; i < digits; i++) {
					TextView tv;
					// Boxes under the entered text get the filled background, and the rest get the
					// empty one.
					if (s.length() > i) {
						String dot;
						if (mask != null && mask.length() != 0) {
							dot = mask;
						} else {
							dot = String.valueOf(s.charAt(i));
						}
						tv = (TextView) getChildAt(i);
						tv.setBackground(getResources().getDrawable(R.drawable.pin_entry_bg_fill));
					} else {
						tv = (TextView) getChildAt(i);
						tv.setBackground(getResources().getDrawable(R.drawable.pin_entry_bg));
					}

					// Don't bother updating accents if they don't have focus
					if (!input.hasFocus()) {
						continue;
					}

					// Update accent state
					View child = getChildAt(i);
					child.setSelected(accentType == 1 || (accentType == 2
							&& (i == len || (i == digits - 1 && len == digits))));
				}

				// Fires on every change that leaves the text at full length, including a restore
				// or setText that fills it.
				if (len == digits && pinEnteredListener != null) {
					pinEnteredListener.onPinEntered(s.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		addView(input);
	}

	public int getAccentColor() {
		return accentColor;
	}

	public boolean getAccentRequiresFocus() {
		return accentRequiresFocus;
	}

	public int getAccentType() {
		return accentType;
	}

	public int getAccentWidth() {
		return accentWidth;
	}

	public int getDigitBackground() {
		return digitBackground;
	}

	public int getDigitElevation() {
		return digitElevation;
	}

	public int getDigitHeight() {
		return digitHeight;
	}

	public int getDigitSpacing() {
		return digitSpacing;
	}

	public int getDigitTextColor() {
		return digitTextColor;
	}

	public int getDigitTextSize() {
		return digitTextSize;
	}

	public int getDigitWidth() {
		return digitWidth;
	}

	public int getDigits() {
		return digits;
	}

	public int getInputType() {
		return inputType;
	}

	public String getMask() {
		return mask;
	}

	@Override
	public OnFocusChangeListener getOnFocusChangeListener() {
		return focusChangeListener;
	}

	public OnPinEnteredListener getOnPinEnteredListener() {
		return pinEnteredListener;
	}

	/**
	 * Returns the EditText's live Editable, so changes to it go through the text watcher.
	 */
	public Editable getText() {
		return input.getText();
	}

	public void clearText() {
		input.setText("");
	}

	public void dismissKeyboard() {
		// Clearing focus first lets the focus listener drop the accents before the keyboard hides.
		input.clearFocus();
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < digits; i++) {
			View child = getChildAt(i);
			// The left edge is i times digitWidth plus i times digitSpacing. With a width of 50
			// and a spacing of 20, box 2 starts at 140, then shifted by the left padding and the
			// elevation.
			int left = i * digitWidth + ((i > 0) ? digitSpacing * i : 0);
			child.layout(left + getPaddingLeft() + digitElevation, getPaddingTop()
					+ (digitElevation / 2),
					left + getPaddingLeft() + digitElevation + digitWidth,
					getPaddingTop() + (digitElevation / 2) + digitHeight);
		}

		View lastChild = getChildAt(digits);
		// The EditText gets a 1-pixel-wide strip at the left edge so that it stays in the layout
		// and can hold focus.
		lastChild.layout(0, 0, 1, getMeasuredHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size ignores the parent's specs. For example, 4 boxes of 50 with a spacing of 20
		// give 260, plus padding and twice the elevation.
		int width = digitWidth * digits + digitSpacing * (digits - 1);
		int height = digitHeight;

		height += getPaddingTop() + getPaddingBottom() + (digitElevation * 2);

		setMeasuredDimension(width + getPaddingLeft() + getPaddingRight() + (digitElevation * 2), height);

		int childWidthSpec = MeasureSpec.makeMeasureSpec(digitWidth,
				MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(),
				MeasureSpec.EXACTLY);

		// Every child, the EditText included, is measured at one box width and the full height;
		// onLayout then sets the real bounds.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, childHeightSpec);
		}
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		PinSavedState savedState = (PinSavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());

		input.setText(savedState.text);
		// Places the caret after the restored digits so that typing continues from there.
		input.setSelection(savedState.text.length());
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();

		PinSavedState savedState = new PinSavedState(superState);

		savedState.text = input.getText().toString();

		return savedState;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The touch is consumed even when the view is disabled; only an enabled view takes focus
		// and shows the keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (isEnabled()) {
				input.requestFocus();
				InputMethodManager imm = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(input, 0);
			}

			return true;
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		focusChangeListener = listener;
	}

	public void setOnPinEnteredListener(OnPinEnteredListener listener) {
		pinEnteredListener = listener;
	}

	public void setText(CharSequence text) {
		// Longer text is cut to digits characters before it reaches the EditText; e.g. "123456"
		// with 4 digits becomes "1234".
		if (text.length() > digits) {
			text = text.subSequence(0, digits);
		}
		input.setText(text);
	}

	@Override
	public boolean shouldDelayChildPressedState() {
		return false;
	}

	/**
	 * A digit box that draws an accent bar over its bottom edge.
	 */
	private class DigitView extends TextView {
		// Paint for drawing the accents
		private Paint paint = new Paint();

		public DigitView(Context context) {
			this(context, null);
		}

		public DigitView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public DigitView(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(accentColor);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// The bar is accentWidth pixels tall and spans the full width; when
			// accentRequiresFocus is false it is always drawn.
			if (isSelected() || !accentRequiresFocus) {
				canvas.drawRect(0, getHeight() - accentWidth, getWidth(),
						getHeight(), paint);
			}
		}
	}

	public interface OnPinEnteredListener {
		public void onPinEntered(String pin);
	}

	/**
	 * Carries the entered text through a Parcel after the superclass state; writeToParcel and the
	 * Parcel constructor must keep that order.
	 */
	static class PinSavedState extends BaseSavedState {
		String text;

		public static final Creator<PinSavedState> CREATOR = new Creator<PinSavedState>() {
			@Override
			public PinSavedState createFromParcel(Parcel in) {
				return new PinSavedState(in);
			}

			@Override
			public PinSavedState[] newArray(int size) {
				return new PinSavedState[size];
			}
		};

		private PinSavedState(Parcel in) {
			super(in);

			text = in.readString();
		}

		public PinSavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);

			dest.writeString(text);
		}
	}
}
