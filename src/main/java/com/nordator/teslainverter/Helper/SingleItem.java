/*
 * Builds, in code, a vertical block with a key label above a value label, both shown as centred
 * white text. Either label is left out when its string is empty. The caller receives the block and
 * its weighted layout params and can read the texts back later.
 */
package com.nordator.teslainverter.Helper;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordator.teslainverter.R;

public class SingleItem {

    private final Context context;
    private TextView tvKey;
    private TextView tvValue;
    /**
     * Width 0 with weight 1, so several items in a horizontal parent share its width equally.
     */
    private LinearLayout.LayoutParams params;
    private LinearLayout linearLayout;



    public SingleItem(Context context, String key, String value) {
        this.context = context;
        createLayout(key, value);
    }


    private void createLayout(String key, String value) {

        linearLayout = new LinearLayout(context);
        linearLayout.setId(View.generateViewId());
        params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Each label has weight 1. Two labels give a sum of 2 and each takes half the height; a
        // single label takes all of it.
        linearLayout.setWeightSum(key.isEmpty() || value.isEmpty()? 1 : 2);
        linearLayout.setLayoutParams(params);

        if (!key.isEmpty()) {
            tvKey = new TextView(context);

            // Height 0 with weight 1 makes the label's height come from its weight rather than its
            // text.
            LinearLayout.LayoutParams tvParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
            tvParam.gravity = Gravity.CENTER;
            tvKey.setText(key);
            tvKey.setTextSize(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen._5ssp));
            tvKey.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            // The key has no bottom padding; the value below it gets the extra bottom padding
            // instead.
            tvKey.setPadding((int) context.getResources().getDimension(R.dimen._2sdp), (int) context.getResources().getDimension(R.dimen._2sdp), (int) context.getResources().getDimension(R.dimen._2sdp), 0);
            tvKey.setTextColor(context.getResources().getColor(R.color.white));

            linearLayout.addView(tvKey, tvParam);
        }


        if (!value.isEmpty()) {
            tvValue = new TextView(context);

            LinearLayout.LayoutParams tvValueParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
            tvValueParam.gravity = Gravity.CENTER;

            tvValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen._5ssp));
            tvValue.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            tvValue.setPadding((int) context.getResources().getDimension(R.dimen._2sdp), (int) context.getResources().getDimension(R.dimen._2sdp), (int) context.getResources().getDimension(R.dimen._2sdp), (int) context.getResources().getDimension(R.dimen._3sdp));
            tvValue.setText(value);
            tvValue.setTextColor(context.getResources().getColor(R.color.white));

            linearLayout.addView(tvValue, tvValueParam);
        }

    }


    public LinearLayout.LayoutParams getParams() {
        return params;
    }

    public LinearLayout getLinearLayout() {
        return linearLayout;
    }

    /**
     * Needs a non-empty key at construction; otherwise tvKey was never created and stays null.
     */
    public String getTvKey() {
        return tvKey.getText().toString().trim();
    }

    /**
     * Needs a non-empty value at construction; otherwise tvValue was never created and stays null.
     */
    public String getTvValue() {
        return tvValue.getText().toString().trim();
    }

    public TextView getTextViewKey() {
        return tvKey;
    }
    public TextView getTextViewValue() {
        return tvValue;
    }
}
