/*
 * Binds devices into plain rows that show a status dot, the device image, name, id and a line
 * about payment validity. Only a tap on the image is passed on, through onItemClick with the
 * current adapter position. Any exception during a bind is logged, which can leave a row partly
 * filled.
 */
package com.nordator.teslainverter.Views.Adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nordator.teslainverter.Interfaces.IViewClickListener;
import com.nordator.teslainverter.Models.Devices.Device;
import com.nordator.teslainverter.R;

import java.util.ArrayList;

public class SingleDeviceRecycler extends RecyclerView.Adapter<SingleDeviceRecycler.SingleDeviceHolder> {
    private final String TAG = SingleDeviceRecycler.class.getSimpleName();
    /**
     * The caller's list, kept by reference; changes to it need a notify call on the adapter.
     */
    private final ArrayList<Device> arrayList;
    private final IViewClickListener listener;

    public SingleDeviceRecycler(ArrayList<Device> arrayList, IViewClickListener listener) {
        this.arrayList = arrayList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public SingleDeviceHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new SingleDeviceHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_device_list_single, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SingleDeviceHolder holder, int i) {
        try {
            Device device = arrayList.get(holder.getAdapterPosition());
            // Status 0 shows grey, 1 green and -1 red. Any other value sets no image, so a
            // recycled row keeps the dot from its last bind.
            if (device.getOnlineStatus() == 0) {
                holder.ivDeviceStatus.setImageResource(R.drawable.fill_grey_circle);
            } else if (device.getOnlineStatus() == 1) {
                holder.ivDeviceStatus.setImageResource(R.drawable.fill_green_circle);
            } else if (device.getOnlineStatus() == -1) {
                holder.ivDeviceStatus.setImageResource(R.drawable.fill_red_circle);
            }
            // The sample inverter image is used both while loading and when the load fails.
            Glide.with(holder.itemView)
                    .load(device.getDeviceImage())
                    .placeholder(R.drawable.img_sample_inverter)
                    .error(R.drawable.img_sample_inverter)
                    .into(holder.ivDevice);
            holder.tvDeviceName.setText(device.getDeviceName());
            holder.tvDeviceId.setText(device.getDeviceId());
            // Puts the validity on a second line. Because %s uses String.valueOf, a null validity
            // prints as "null".
            holder.tvPaymentStatus.setText(String.format("Payment Verified up to\n%s", device.getPaymentValidity()));
            // Only the image is clickable, and the position is read at tap time.
            holder.ivDevice.setOnClickListener(v -> listener.onItemClick(holder.getAdapterPosition()));
        } catch (Exception e) {
            Log.e(TAG, "onBindViewHolder: ", e);
        }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    static class SingleDeviceHolder extends RecyclerView.ViewHolder {
        TextView tvDeviceName, tvDeviceId, tvPaymentStatus;
        ImageView ivDevice, ivDeviceStatus;

        public SingleDeviceHolder(@NonNull View itemView) {
            super(itemView);
            tvDeviceName = itemView.findViewById(R.id.tv_device_name);
            tvDeviceId = itemView.findViewById(R.id.tv_device_id);
            tvPaymentStatus = itemView.findViewById(R.id.tv_payment_status);
            ivDevice = itemView.findViewById(R.id.iv_device);
            ivDeviceStatus = itemView.findViewById(R.id.iv_status);
        }
    }
}
