/*
 * Enum constants used as keys for user details, device identifiers, temperature, price, data and
 * paging values.
 */
package com.nordator.teslainverter.Enums;

public enum IntentKeys {
    NAME,
    EMAIL,
    PHONE,
    PASSWORD,
    QR_CODE,
    MANUAL_DEVICE_ID,
    DEVICE_ID,
    OPEN_SSID_PAGE,
    FROM_SETTINGS,
    CURRENT_TEMPERATURE,
    DATA,
    LAST_DATA,
    UNIT_PRICE,
    PAGES
}
