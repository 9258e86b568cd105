/*
 * Shows an instruction screen with two buttons: Next opens the sign-up screen on top of this one,
 * and Back closes this screen and returns to whatever launched it.
 */
package com.nordator.teslainverter.Views.Activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.nordator.teslainverter.R;

public class FollowSteps extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_follow_steps);
        initClickEvents();
    }

    private void initClickEvents() {
        // SignUp is started without finishing this activity, so pressing back from sign-up lands
        // here again.
        findViewById(R.id.btnNext).setOnClickListener(view -> {
            Intent intent = new Intent(this, SignUp.class);
            startActivity(intent);
        });

        findViewById(R.id.btnBack).setOnClickListener(view -> {
            finish();
        });
    }
}
