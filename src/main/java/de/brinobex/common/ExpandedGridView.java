/*
 * GridView that takes the full height of all its rows instead of scrolling, because it always
 * measures with a very large AT_MOST height.
 */
package de.brinobex.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class ExpandedGridView extends GridView
{
    public ExpandedGridView(Context context)
    {
        super(context);
    }
    public ExpandedGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ExpandedGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec)
    {
        // Measure with a practically unlimited height so that all rows are shown
        int h=View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        // MAX_VALUE shifted right by 2 keeps the size within the 30 bits a MeasureSpec reserves
        // for it, since the top two bits hold the mode.
        super.onMeasure(widthSpec, h);
    }
}
