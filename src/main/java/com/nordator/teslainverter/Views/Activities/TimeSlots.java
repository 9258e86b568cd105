/*
 * Edits a schedule stored as a string of '0' and '1' characters, one per time slot. The string
 * arrives in the DATA extra and becomes a list of TimerModel rows shown by TimerRecycler. The
 * adapter reports each change back through onSwitchChanged as a whole new string, and Save returns
 * the latest string as the activity result on the launching intent.
 */
package com.nordator.teslainverter.Views.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordator.teslainverter.Enums.IntentKeys;
import com.nordator.teslainverter.Helper.ConstantData;
import com.nordator.teslainverter.Helper.Constants;
import com.nordator.teslainverter.Interfaces.ITimerClick;
import com.nordator.teslainverter.Models.TimerModel;
import com.nordator.teslainverter.R;
import com.nordator.teslainverter.Views.Adapters.TimerRecycler;

import java.util.ArrayList;
import java.util.List;

public class TimeSlots extends AppCompatActivity implements ITimerClick {

    Button btnSave;
    RecyclerView recyclerView;
    private String timeSlots;
    private final List<TimerModel> timerList = new ArrayList<>();

    private final String TAG = TimeSlots.class.getSimpleName();

    private void init() {
        recyclerView = findViewById(R.id.rv_timer);
        btnSave = findViewById(R.id.btn_save);

        // Position i of the string is paired with ConstantData.timeSlots().get(i), so the string
        // may not be longer than that list. A null extra leaves the list empty.
        timeSlots = getIntent().getStringExtra(IntentKeys.DATA.name());

        if (timeSlots != null) {
            char[] slots = timeSlots.toCharArray();
            for (int i = 0; i < slots.length; i++) {
                // Characters other than '0' and '1' add no row but still use up an index; for
                // "1x0", rows are made for slot 0 (on) and slot 2 (off).
                if (slots[i] == '1') {
                    timerList.add(new TimerModel(ConstantData.timeSlots().get(i), 1, true));
                } else if (slots[i] == '0') {
                    timerList.add(new TimerModel(ConstantData.timeSlots().get(i), 0, false));
                }
            }
        }
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(new TimerRecycler(timerList, this));

        // Reuses the launching intent, so its other extras come back too. If no switch changed,
        // the original string is returned unchanged, and null is returned if none was passed.
        btnSave.setOnClickListener(view -> {
            Constants.getInstance().vibrate(this);
            Intent intent = getIntent();
            intent.putExtra(IntentKeys.DATA.name(), timeSlots);
            setResult(RESULT_OK, intent);
            finish();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_slots);
        handleToolbar();
        init();
    }

    @Override
    public void onSwitchChanged(String timeSlots) {
        // Only the stored string is replaced; timerList is not rebuilt from it.
        this.timeSlots = timeSlots;
        Log.e(TAG, "onSwitchChanged: " + timeSlots);
    }

    private void handleToolbar() {
        //find views
        ImageView ivBack = findViewById(R.id.iv_back);
        ImageView ivSetting = findViewById(R.id.iv_setting);
        AppCompatTextView tvTitle = findViewById(R.id.toolbar_tvTitle);

        //set data
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.timeslots);

        //hide views
        ivSetting.setVisibility(View.GONE);

        //handle click
        ivBack.setOnClickListener(v -> onBackPressed());
    }
}
