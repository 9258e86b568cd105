package com.nordator.teslainverter.Models.DeviceDetails;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceDetailsModel {

    @SerializedName("grid")
    @Expose
    private Grid grid;


    @SerializedName("load")
    @Expose
    private Load load;


    @SerializedName("battery")
    @Expose
    private Battery battery;


    @SerializedName("pv")
    @Expose
    private Pv pv;


    @SerializedName("oth")
    @Expose
    private Oth oth;

    /**
     *
     * @return
     * The grid
     */
    public Grid getGrid() {
        return grid;
    }

    /**
     *
     * @param grid
     * The grid
     */
    public void setGrid(Grid grid) {
        this.grid = grid;
    }

    /**
     *
     * @return
     * The load
     */
    public Load getLoad() {
        return load;
    }

    /**
     *
     * @param load
     * The load
     */
    public void setLoad(Load load) {
        this.load = load;
    }

    /**
     *
     * @return
     * The battery
     */
    public Battery getBattery() {
        return battery;
    }

    /**
     *
     * @param battery
     * The battery
     */
    public void setBattery(Battery battery) {
        this.battery = battery;
    }

    /**
     *
     * @return
     * The pv
     */
    public Pv getPv() {
        return pv;
    }

    /**
     *
     * @param pv
     * The pv
     */
    public void setPv(Pv pv) {
        this.pv = pv;
    }

    /**
     *
     * @return
     * The oth
     */
    public Oth getOth() {
        return oth;
    }

    /**
     *
     * @param oth
     * The oth
     */
    public void setOth(Oth oth) {
        this.oth = oth;
    }

}
