/*
 * Builds, in code, one vertical item block: a white header TextView on top and an empty horizontal
 * LinearLayout below it for callers to fill. The constructor creates everything at once, and the
 * getters expose the parts so a caller can add views to the child layout and place the main layout
 * into a RelativeLayout with the prepared params.
 */
package com.nordator.teslainverter.Helper;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordator.teslainverter.R;

/**
 * Holds the views created by createLayout; each instance owns one separate block.
 */
public class DetailsSingleItem {
    private final Context context;
    private LinearLayout linearLayoutMain;
    private LinearLayout linearLayoutChild;
    private TextView textView;
    private RelativeLayout.LayoutParams params;

    public DetailsSingleItem(Context context, String topText) {
        this.context = context;
        createLayout(topText);
    }

    /**
     * Create Layout For Each Item
     *
     * @param topText
     */
    private void createLayout(String topText) {
        linearLayoutMain = new LinearLayout(context);
        // A generated id lets RelativeLayout rules of sibling views refer to this block.
        linearLayoutMain.setId(View.generateViewId());
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutMain.setOrientation(LinearLayout.VERTICAL);
        linearLayoutMain.setLayoutParams(params);

        textView = new TextView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // getDimension returns a pixel value, and here it is applied as a dip size.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen._5ssp));
        textView.setPadding((int) context.getResources().getDimension(R.dimen._2sdp),
                (int) context.getResources().getDimension(R.dimen._2sdp),
                (int) context.getResources().getDimension(R.dimen._2sdp),
                (int) context.getResources().getDimension(R.dimen._2sdp));
        layoutParams.topMargin = (int) context.getResources().getDimension(R.dimen._5sdp);
        textView.setText(topText);
        textView.setTextColor(context.getResources().getColor(R.color.white));
        // An empty header hides the TextView entirely, so the child layout moves to the top of the
        // block.
        if (topText.isEmpty()) {
            textView.setVisibility(View.GONE);
        }
        linearLayoutMain.addView(textView, layoutParams);

        // Left with LinearLayout's default horizontal orientation and no children; callers add the
        // row content.
        linearLayoutChild = new LinearLayout(context);
        LinearLayout.LayoutParams linearLayoutChildParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayoutMain.addView(linearLayoutChild, linearLayoutChildParams);

    }


    /**
     * getters
     */
    public RelativeLayout.LayoutParams getParams() {
        return params;
    }

    public LinearLayout getLinearLayoutMain() {
        return linearLayoutMain;
    }

    public LinearLayout getLinearLayoutChild() {
        return linearLayoutChild;
    }

    public TextView getTextView() {
        return textView;
    }
}
