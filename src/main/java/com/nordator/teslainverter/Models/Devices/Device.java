/*
 * Describes one device as returned in JSON, with Gson filling the annotated fields, and lets it
 * travel between Android components as a Parcel. The nested Config and LastData are written as
 * Parcelables inside the Device parcel, so the read and write orders of all three classes must
 * stay in step. onlineStatus has no serialized-name annotation and is set through its setter, yet
 * it still travels in the parcel.
 */
package com.nordator.teslainverter.Models.Devices;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Device implements Parcelable {

    @SerializedName("device_id")
    @Expose
    private String deviceId;

    @SerializedName("device_name")
    @Expose
    private String deviceName;


    @SerializedName("payment_validity")
    @Expose
    private String paymentValidity;

    @SerializedName("device_image")
    @Expose
    private String deviceImage;

    @SerializedName("unitPrice")
    @Expose
    private double unitPrice;

    @SerializedName("config")
    @Expose
    private Config config;

    @SerializedName("lastData")
    @Expose
    private LastData lastData;

    /**
     * Starts at -1 when the field initializer runs; the Parcel constructor then replaces it with
     * the stored int, so a value set before parceling survives the round trip.
     */
    private int onlineStatus = -1;

    /**
     * Reads fields in the same order writeToParcel writes them. The nested objects are rebuilt
     * with their own class loaders, and a config or lastData that was written as null comes back
     * as null.
     */
    protected Device(Parcel in) {
        deviceId = in.readString();
        deviceName = in.readString();
        paymentValidity = in.readString();
        deviceImage = in.readString();
        unitPrice = in.readDouble();
        config = in.readParcelable(Config.class.getClassLoader());
        lastData = in.readParcelable(LastData.class.getClassLoader());
        onlineStatus = in.readInt();
    }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    /**
     * Each nested object is written in full through its own writeToParcel, so the size of a Device
     * parcel grows with the forty-five strings of LastData.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(deviceName);
        dest.writeString(paymentValidity);
        dest.writeString(deviceImage);
        dest.writeDouble(unitPrice);
        dest.writeParcelable(config, flags);
        dest.writeParcelable(lastData, flags);
        dest.writeInt(onlineStatus);
    }

    /**
     * @return The deviceId
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * @param deviceId The device_id
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * @return The deviceName
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * @param deviceName The device_name
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }


    /**
     * @return The paymentValidity
     */
    public String getPaymentValidity() {
        return paymentValidity;
    }

    /**
     * @param paymentValidity The payment_validity
     */
    public void setPaymentValidity(String paymentValidity) {
        this.paymentValidity = paymentValidity;
    }

    /**
     * @return The unitPrice
     */
    public double getUnitPrice() {
        return unitPrice;
    }

    /**
     * @param unitPrice The unitPrice
     */
    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    /**
     * @return The deviceImage
     */
    public String getDeviceImage() {
        return deviceImage;
    }

    /**
     * @param deviceImage The device_image
     */
    public void setDeviceImage(String deviceImage) {
        this.deviceImage = deviceImage;
    }

    /**
     * @return The config
     */
    public Config getConfig() {
        return config;
    }

    /**
     * @param config The config
     */
    public void setConfig(Config config) {
        this.config = config;
    }

    /**
     * @return The lastData
     */
    public LastData getLastData() {
        return lastData;
    }

    /**
     * @param lastData The lastData
     */
    public void setLastData(LastData lastData) {
        this.lastData = lastData;
    }

    /**
     * Not derived from lastData or paymentValidity here; it holds whatever the last
     * setOnlineStatus call or parcel read stored.
     */
    public int getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(int deviceOnlineStatus) {
        this.onlineStatus = deviceOnlineStatus;
    }

    /**
     * Returns 0 because none of the fields, nested objects included, hold file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
