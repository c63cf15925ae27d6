/*
 * Image view whose height follows its width at a fixed 720 by 411 ratio.
 */
package br.tv.ole.core_view.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class FixedRatioImageView extends AppCompatImageView {
    public FixedRatioImageView(Context context) {
        super(context);
    }

    public FixedRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only the width spec's size is used and the height spec is dropped; a width of 360 gives
        // 360 * 411 / 720 = 205 after integer division.
        int width = MeasureSpec.getSize(widthMeasureSpec);

        //proporção 720x411
        setMeasuredDimension(width, width * 411 / 720);
    }
}
