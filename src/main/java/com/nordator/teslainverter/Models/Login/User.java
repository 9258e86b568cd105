/*
 * Holds the username, email and phone of a user as strings, which Gson parses from a nested user
 * object. Each one is null when its key is absent.
 */
package com.nordator.teslainverter.Models.Login;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class User {

    @SerializedName("username")
    @Expose
    private String username;


    @SerializedName("email")
    @Expose
    private String email;


    @SerializedName("phone")
    @Expose
    private String phone;

    /**
     *
     * @return
     * The username
     */
    public String getUsername() {
        return username;
    }

    /**
     *
     * @return
     * The email
     */
    public String getEmail() {
        return email;
    }

    /**
     *
     * @return
     * The phone
     */
    public String getPhone() {
        return phone;
    }

}
