/*
 * Shows the app version and an animated splash, then after two seconds starts Login and finishes,
 * so pressing back from Login does not return here.
 */
package com.nordator.teslainverter.Views.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.nordator.teslainverter.Helper.Constants;
import com.nordator.teslainverter.R;

import java.util.Locale;

public class Splash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        TextView version = findViewById(R.id.tvAppVersion);
        version.setText(String.format(Locale.getDefault(), "Version: %s", Constants.getInstance().getVersionNumber(this)));

        ImageView ivSplash = findViewById(R.id.iv_splash);
        Glide.with(this).load(R.drawable.gif_splash).into(ivSplash);
        // The Handler is created on the main thread during onCreate, so the delayed startActivity
        // and finish also run on the UI thread.
        new Handler().postDelayed(() -> {
            startActivity(new Intent(Splash.this, Login.class));
            finish();
        }, 2000);
    }
}
