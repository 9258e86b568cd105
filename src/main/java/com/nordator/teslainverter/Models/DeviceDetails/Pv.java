/*
 * Holds one pv entry that Gson reads from JSON, each field filled from the key its SerializedName
 * gives, with getters but no setters.
 */
package com.nordator.teslainverter.Models.DeviceDetails;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Pv {

    /**
     * The int fields read 0 when their key is absent.
     */
    @SerializedName("ph")
    @Expose
    private int ph;


    @SerializedName("v")
    @Expose
    private int v;


    @SerializedName("w")
    @Expose
    private int w;


    /**
     * s and d are boxed, so an absent or null key leaves null rather than 0.
     */
    @SerializedName("s")
    @Expose
    private Integer s;


    @SerializedName("d")
    @Expose
    private Integer d;

    /**
     *
     * @return
     * The ph
     */
    public int getPh() {
        return ph;
    }

    /**
     *
     * @return
     * The v
     */
    public int getV() {
        return v;
    }

    /**
     *
     * @return
     * The w
     */
    public int getW() {
        return w;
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
    public Integer getD() {
        return d;
    }

}
