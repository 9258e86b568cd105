/*
 * Holds one entry that Gson reads from JSON, each field filled from the key its SerializedName
 * gives, with getters but no setters.
 */
package com.nordator.teslainverter.Models.DeviceDetails;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Oth {

    /**
     * The int fields read 0 when their key is absent.
     */
    @SerializedName("et")
    @Expose
    private int et;


    @SerializedName("ey")
    @Expose
    private int ey;


    @SerializedName("em")
    @Expose
    private int em;


    @SerializedName("ed")
    @Expose
    private int ed;


    /**
     * type stays null when the key is absent and otherwise holds whatever string the JSON carries,
     * unchecked.
     */
    @SerializedName("type")
    @Expose
    private String type;

    /**
     *
     * @return
     * The et
     */
    public int getEt() {
        return et;
    }

    /**
     *
     * @return
     * The ey
     */
    public int getEy() {
        return ey;
    }

    /**
     *
     * @return
     * The em
     */
    public int getEm() {
        return em;
    }

    /**
     *
     * @return
     * The ed
     */
    public int getEd() {
        return ed;
    }

    /**
     *
     * @return
     * The type
     */
    public String getType() {
        return type;
    }

}
