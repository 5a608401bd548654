/*
 * A GridView that, with a wrap_content height, measures against a near-unbounded AT_MOST height so
 * it takes the full height of all its rows; other heights use the parent's spec.
 */
package fr.tallano.systemeu.component_custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridViewCustom extends GridView {

    public GridViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        int height;
        // Shifting by 2 keeps the size within the 30 bits a MeasureSpec leaves after its 2 mode
        // bits.
        if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
            // Allow the grid to grow to the full height of its content
            height = MeasureSpec.makeMeasureSpec(
                    Integer.MAX_VALUE >> 2,
                    MeasureSpec.AT_MOST);
        } else {
            height = heightMeasureSpec;
        }
        super.onMeasure(widthMeasureSpec, height);
    }

}
