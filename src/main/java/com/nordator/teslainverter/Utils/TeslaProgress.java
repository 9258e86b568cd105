/*
 * Defines a progress dialog whose window shows only the layout_tesla_progress view, with no title
 * bar. The constructor that takes a theme lets callers style that window.
 */
package com.nordator.teslainverter.Utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.nordator.teslainverter.R;

public class TeslaProgress extends Dialog {

    private ImageView iv_splash;

    /**
     * Passes the theme resource straight to Dialog, while the single-argument form keeps the
     * context's default dialog theme.
     */
    public TeslaProgress(Context context, int themeResId) {
        super(context, themeResId);
    }

    public TeslaProgress(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_tesla_progress);
    }

    private void rotate() {
        RotateAnimation rotate = new RotateAnimation(0, 360 * 12, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(6000);
        rotate.setInterpolator(new LinearInterpolator());
        iv_splash.setAnimation(rotate);
        rotate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // restart so the spinner keeps turning
                rotate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
