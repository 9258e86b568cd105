/*
 * Builds one grid cell in code: a vertical LinearLayout holding a square ImageView above a centred
 * TextView, both viewWidthHeight pixels wide. The constructor does all the building. The getters
 * hand out the pieces, so a caller can add the cell to a RelativeLayout, position it through its
 * layout params, and change its picture and text.
 */
package com.nordator.teslainverter.Helper;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.nordator.teslainverter.R;

public class GridSingleItem {

    private final int viewWidthHeight;
    private final Context context;
    private RelativeLayout.LayoutParams params;
    private LinearLayout linearLayout;
    private ImageView imageView;
    private TextView textView;

    public GridSingleItem(Context context, int viewWidthHeight) {
        this.viewWidthHeight = viewWidthHeight;
        this.context = context;
        createLayout();
    }

    private void createLayout() {
        linearLayout = new LinearLayout(context);
        // A generated id lets RelativeLayout rules of neighbouring cells refer to this one.
        linearLayout.setId(View.generateViewId());

        // getParams returns this same object, so rules added to it apply to the cell.
        params = new RelativeLayout.LayoutParams(viewWidthHeight, RelativeLayout.LayoutParams.WRAP_CONTENT);

        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(params);

        imageView = new ImageView(context);

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(viewWidthHeight, viewWidthHeight);

        imageParams.gravity = Gravity.CENTER;
        // CENTER_CROP fills the square and cuts off whatever part of the drawable does not fit its
        // aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageDrawable(ResourcesCompat.
                getDrawable(context.getResources(), R.drawable.ic_solar_grey, context.getTheme()));

        linearLayout.addView(imageView, imageParams);

        textView = new TextView(context);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(viewWidthHeight, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;

        // getDimension returns pixels, and that number is then read as dp, so the size is scaled
        // by the screen density once more. For example, 6 px on a density-2 screen gives 12 px
        // text.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, context.getResources().getDimension(R.dimen._4sdp));
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // Left, right and bottom padding are each the pixel value of _2sdp truncated to int. The
        // top stays 0 so the text sits right under the image.
        textView.setPadding((int) context.getResources().getDimension(R.dimen._2sdp), 0, (int) context.getResources().getDimension(R.dimen._2sdp), (int) context.getResources().getDimension(R.dimen._2sdp));
        textView.setText(context.getResources().getString(R.string._0));
        textView.setTextColor(context.getResources().getColor(R.color.white));
        linearLayout.addView(textView, layoutParams);
    }

    public RelativeLayout.LayoutParams getParams() {
        return params;
    }

    public LinearLayout getLinearLayout() {
        return linearLayout;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public TextView getTextView() {
        return textView;
    }
}
