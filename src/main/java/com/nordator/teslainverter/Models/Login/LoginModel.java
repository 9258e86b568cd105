/*
 * Holds a login reply parsed by Gson: status and message, plus a nested User built from the user
 * key.
 */
package com.nordator.teslainverter.Models.Login;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginModel {

    /**
     * Reads false when the key is absent.
     */
    @SerializedName("status")
    @Expose
    private boolean status;


    @SerializedName("message")
    @Expose
    private String message;


    /**
     * Null when the reply has no user key, so check it before reading from it.
     */
    @SerializedName("user")
    @Expose
    private User user;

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
     * The user
     */
    public User getUser() {
        return user;
    }

}
