/*
 * Lowercase string keys for email, phone, device id, password, location, page, device name, FCM
 * device token and username. As plain constants they can be compared or used as map keys directly.
 */
package com.nordator.teslainverter.Enums;

public class PresenterEnums {

    public static final String EMAIL = "email";
    public static final String PHONE = "phone";
    public static final String DEVICE_ID = "device_id";
    public static final String PASSWORD = "password";
    public static final String LOCATION = "location";
    public static final String PAGE = "page";
    public static final String DEVICE_NAME = "device_name";
    public static final String FCM_DEVICE_TOKEN = "fcm_device_token";
    public static final String USERNAME = "username";

}
