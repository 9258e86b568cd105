/*
 * Holds a device's configuration as strings that Gson fills from JSON and that travel between
 * Android components as a Parcel. The Parcel constructor and writeToParcel must handle the five
 * fields in the same order, and getTotal turns four of them into one sum.
 */
package com.nordator.teslainverter.Models.Devices;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Config implements Parcelable {

    @SerializedName("grid")
    @Expose
    private String grid;

    /**
     * Reads in the exact order writeToParcel writes (grid, load, pv, battery, inverterType);
     * reordering either side would swap values between fields after a round trip.
     */
    protected Config(Parcel in) {
        grid = in.readString();
        load = in.readString();
        pv = in.readString();
        battery = in.readString();
        inverterType = in.readString();
    }

    @SerializedName("load")
    @Expose
    private String load;

    @SerializedName("pv")
    @Expose
    private String pv;

    @SerializedName("battery")
    @Expose
    private String battery;

    @SerializedName("inverterType")
    @Expose
    private String inverterType;

    /**
     *
     * @return
     * The grid
     */
    public String getGrid() {
        return grid;
    }

    /**
     *
     * @param grid
     * The grid
     */
    public void setGrid(String grid) {
        this.grid = grid;
    }

    /**
     *
     * @return
     * The load
     */
    public String getLoad() {
        return load;
    }

    /**
     *
     * @param load
     * The load
     */
    public void setLoad(String load) {
        this.load = load;
    }

    /**
     *
     * @return
     * The pv
     */
    public String getPv() {
        return pv;
    }

    /**
     * Parses pv, grid, load and battery as decimal integers and adds one. For example, pv "2",
     * grid "1", load "3" and battery "1" give 2+1+3+1+1 = 8. A null or non-numeric value throws
     * NumberFormatException, and inverterType plays no part.
     */
    public int getTotal() {
        return Integer.parseInt(pv) + Integer.parseInt(grid) + Integer.parseInt(load) + Integer.parseInt(battery) + 1;
    }


    /**
     *
     * @param pv
     * The pv
     */
    public void setPv(String pv) {
        this.pv = pv;
    }

    /**
     *
     * @return
     * The battery
     */
    public String getBattery() {
        return battery;
    }

    /**
     *
     * @param battery
     * The battery
     */
    public void setBattery(String battery) {
        this.battery = battery;
    }

    /**
     *
     * @return
     * The inverterType
     */
    public String getInverterType() {
        return inverterType;
    }

    /**
     *
     * @param inverterType
     * The inverterType
     */
    public void setInverterType(String inverterType) {
        this.inverterType = inverterType;
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild Config instances, including when
     * Device reads its nested config.
     */
    public static final Creator<Config> CREATOR = new Creator<Config>() {
        @Override
        public Config createFromParcel(Parcel in) {
            return new Config(in);
        }

        @Override
        public Config[] newArray(int size) {
            return new Config[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(grid);
        dest.writeString(load);
        dest.writeString(pv);
        dest.writeString(battery);
        dest.writeString(inverterType);
    }
}
