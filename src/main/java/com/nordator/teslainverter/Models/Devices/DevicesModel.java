/*
 * Holds a device-list reply parsed by Gson: a status flag and a message, the list of Device
 * entries, and a pages count.
 */
package com.nordator.teslainverter.Models.Devices;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DevicesModel {

    /**
     * Reads false when the key is absent, the same as a failed reply.
     */
    @SerializedName("status")
    @Expose
    private boolean status;


    @SerializedName("message")
    @Expose
    private String message;


    /**
     * Gson builds this list from the JSON array. It is null when the key is absent or null, and
     * getDevices returns this same list, not a copy.
     */
    @SerializedName("devices")
    @Expose
    private ArrayList<Device> devices;


    /**
     * Reads 0 when the key is absent.
     */
    @SerializedName("pages")
    @Expose
    private int pages;

    /**
     *
     * @return
     * The status
     */
    public boolean getStatus() {
        return status;
    }

    /**
     *
     * @return
     * The message
     */
    public String getMessage() {
        return message;
    }

    /**
     *
     * @return
     * The devices
     */
    public ArrayList<Device> getDevices() {
        return devices;
    }

    /**
     *
     * @return
     * The pages
     */
    public int getPages() {
        return pages;
    }

}
