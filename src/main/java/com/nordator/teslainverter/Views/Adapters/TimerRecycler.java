/*
 * Shows one row per timer with a switch. Toggling a switch replaces that timer's model in the
 * shared list with a value of 1 or 0. The adapter then joins every timer's value into one string
 * and passes it to onSwitchChanged. The list belongs to the caller and is changed in place.
 */
package com.nordator.teslainverter.Views.Adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nordator.teslainverter.Interfaces.ITimerClick;
import com.nordator.teslainverter.Models.TimerModel;
import com.nordator.teslainverter.R;

import java.util.List;

public class TimerRecycler extends RecyclerView.Adapter<TimerRecycler.TimerHolder> {

    private final String TAG = TimerRecycler.class.getSimpleName();
    private final ITimerClick iTimerClick;
    /**
     * The caller's list, written to directly on each toggle, so the caller sees the new values.
     */
    private final List<TimerModel> mData;

    public TimerRecycler(List<TimerModel> mData, ITimerClick iTimerClick) {
        this.mData = mData;
        this.iTimerClick = iTimerClick;
    }

    @NonNull
    @Override
    public TimerHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new TimerHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_timer, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TimerHolder holder, int position) {
        TimerModel model = mData.get(holder.getAdapterPosition());
        holder.tvTimes.setText(model.getTime());
        // Clearing the listener first stops a recycled row's old listener from firing when
        // setChecked runs below.
        holder.switchTimer.setOnCheckedChangeListener(null);
        // The switch is on only for value 1; any other value shows it as off.
        holder.switchTimer.setChecked(model.getValue() == 1);
        holder.switchTimer.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                // Replaces the model rather than changing it, keeping the time captured at bind
                // and setting value and flag from the new switch state.
                mData.set(holder.getAdapterPosition(), new TimerModel(model.getTime(), 1, true));
            } else {
                mData.set(holder.getAdapterPosition(), new TimerModel(model.getTime(), 0, false));
            }
            StringBuilder timerStatusString = new StringBuilder();
            // Values set here are 0 or 1, so timers with values 1, 0, 1 give the string "101".
            for (int i=0; i<mData.size();i++){
                timerStatusString.append(mData.get(i).getValue());
            }
            iTimerClick.onSwitchChanged(timerStatusString.toString());
            Log.e(TAG, "onBindViewHolder: " + timerStatusString.toString());
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    static class TimerHolder extends RecyclerView.ViewHolder {
        private final TextView tvTimes;
        private final SwitchCompat switchTimer;

        public TimerHolder(@NonNull View itemView) {
            super(itemView);
            tvTimes = itemView.findViewById(R.id.tv_time);
            switchTimer = itemView.findViewById(R.id.switch_timer);
        }
    }
}
