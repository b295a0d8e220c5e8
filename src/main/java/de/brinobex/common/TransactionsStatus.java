/*
 * Compound view whose two constructors both inflate the transactions_status layout and add it as
 * the only child, full width and content height.
 */
package de.brinobex.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import de.brinobex.R;

public class TransactionsStatus extends LinearLayout {
    public TransactionsStatus(Context context) {
        super(context);
        addView(context);
    }

    public TransactionsStatus(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        addView(context);
    }

    private void addView(Context context) {
        // Inflating without a parent drops the root's XML layout parameters, so they are set
        // explicitly next; the cast throws unless that root is a LinearLayout.
        LinearLayout view = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.transactions_status, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(view);
    }
}
