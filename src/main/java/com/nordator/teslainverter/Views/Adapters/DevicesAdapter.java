/*
 * Binds a list of devices into swipeable rows that show an image, name, id and a coloured status
 * strip. Taps on the row, edit and delete go to the listener with the adapter position. The swipe
 * helper, keyed by device id, keeps each row's open or closed state as views are recycled and lets
 * at most one row be open at a time.
 */
package com.nordator.teslainverter.Views.Adapters;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.nordator.teslainverter.Interfaces.IViewClickListener;
import com.nordator.teslainverter.Models.Devices.Device;
import com.nordator.teslainverter.R;

import java.util.ArrayList;

public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder> {
    /**
     * Holds the caller's list as given, not a copy, so the caller must notify the adapter after
     * changing it.
     */
    private final ArrayList<Device> arrayList;
    private final IViewClickListener listener;
    /**
     * One helper serves the whole adapter and remembers swipe state per device id across rebinds.
     */
    private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();

    public DevicesAdapter(ArrayList<Device> arrayList, IViewClickListener listener) {
        this.arrayList = arrayList;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_device_list_swipe, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            // Reads holder.getAdapterPosition instead of the position argument; the two match
            // during a normal bind.
            Device device = arrayList.get(holder.getAdapterPosition());
            // Red is the default. Status 0 gives grey, 1 gives green and -1 gives red, and any
            // other value, such as 2, keeps the red default.
            int statusColor = holder.itemView.getContext().getResources().getColor(android.R.color.holo_red_dark);
            if (device.getOnlineStatus() == 0) {
                statusColor = holder.viewStatus.getContext().getResources().getColor(android.R.color.darker_gray);
            } else if (device.getOnlineStatus() == 1) {
                statusColor = holder.viewStatus.getContext().getResources().getColor(android.R.color.holo_green_dark);
            } else if (device.getOnlineStatus() == -1) {
                statusColor = holder.viewStatus.getContext().getResources().getColor(android.R.color.holo_red_dark);
            }
            // Loading with the item view ties the request to that view. The placeholder shows
            // until the image arrives.
            Glide.with(holder.itemView)
                    .load(device.getDeviceImage())
                    .placeholder(R.drawable.img_sample_inverter)
                    .into(holder.ivDevice);
            holder.viewStatus.setBackgroundColor(statusColor);
            holder.tvName.setText(device.getDeviceName());
            holder.tvDeviceId.setText(device.getDeviceId());
            // Each listener reads the position when the tap happens, not at bind time, so it
            // reports the row's current place after inserts or removals.
            holder.relativeLayout.setOnClickListener(v -> listener.onItemClick(holder.getAdapterPosition()));
            holder.ivEdit.setOnClickListener(v -> listener.onEditClick(holder.getAdapterPosition()));
            holder.ivDelete.setOnClickListener(v -> listener.onDeleteClick(holder.getAdapterPosition()));
            // Set again on every bind, with the same value each time.
            viewBinderHelper.setOpenOnlyOne(true);
            // The swipe state is keyed by device id, so two devices with the same id would share
            // one open or closed state.
            viewBinderHelper.bind(holder.swipeRevealLayout, device.getDeviceId());
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivDevice;
        private final AppCompatTextView tvName;
        private final AppCompatTextView tvDeviceId;
        private final View viewStatus;
        private final ImageButton ivEdit;
        private final ImageButton ivDelete;
        private final RelativeLayout relativeLayout;
        SwipeRevealLayout swipeRevealLayout;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivDevice = itemView.findViewById(R.id.iv_device);
            tvName = itemView.findViewById(R.id.tv_device_name);
            tvDeviceId = itemView.findViewById(R.id.tv_device_id);
            viewStatus = itemView.findViewById(R.id.view_status);
            ivEdit = itemView.findViewById(R.id.iv_edit);
            ivDelete = itemView.findViewById(R.id.iv_delete);
            relativeLayout = itemView.findViewById(R.id.rl_item);
            swipeRevealLayout = itemView.findViewById(R.id.swipe_reveal_layout);
        }
    }
}
