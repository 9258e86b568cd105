/*
 * Holds one battery entry that Gson reads from JSON. Each field takes the value under the key its
 * SerializedName gives, and since there are no setters, the getters only return what parsing set.
 */
package com.nordator.teslainverter.Models.DeviceDetails;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Battery {

    @SerializedName("pt")
    @Expose
    private int pt;


    @SerializedName("v")
    @Expose
    private float v;


    /**
     * Boxed, so an absent or null s key leaves null, while the int fields fall back to 0.
     */
    @SerializedName("s")
    @Expose
    private Integer s;


    @SerializedName("d")
    @Expose
    private int d;

    /**
     *
     * @return
     * The pt
     */
    public int getPt() {
        return pt;
    }

    /**
     *
     * @return
     * The v
     */
    public float getV() {
        return v;
    }

    /**
     *
     * @return
     * The s
     */
    public Integer getS() {
        return s;
    }

    /**
     *
     * @return
     * The d
     */
    public int getD() {
        return d;
    }

}
