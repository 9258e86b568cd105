/*
 * Reads the status and message keys of a reply; EnterDeviceID parses its CREATE_USER and
 * ADD_DEVICE replies with it.
 */
package com.nordator.teslainverter.Models.Generic;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GenericModel {

    /**
     * An absent status key reads as false, so such a reply counts as a failure.
     */
    @SerializedName("status")
    @Expose
    private boolean status;


    @SerializedName("message")
    @Expose
    private String message;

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

}
