/*
 * Enum constants labelling broadcast message kinds, acknowledgement, client id, success and
 * publish events.
 */
package com.nordator.teslainverter.Enums;

public enum BroadcastEnums {
    GEYSER_MESSAGE,
    GEYSER_MESSAGE_DEVICE_LIST,
    INVERTER_MESSAGE,
    INVERTER_MESSAGE_DEVICE_LIST,
    MESSAGE_RECEIVED,
    IS_ACK,
    CLIENT_ID,
    SUCCESS,
    PUBLISH_DATA

}
