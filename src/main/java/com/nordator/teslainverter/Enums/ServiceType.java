/*
 * Enum constants naming backend request kinds: user, login, device and token operations.
 */
package com.nordator.teslainverter.Enums;

public enum ServiceType {

    CREATE_USER,
    LOGIN,
    ADD_DEVICE,
    DELETE_DEVICE,
    SET_DEVICES_NAME,
    GET_DEVICES,
    FORGET_PASSWORD,
    SET_FCM_DEVICE_TOKEN
}
