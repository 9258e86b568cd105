package com.nordator.teslainverter.Helper;

/**
 * name() returns each constant exactly as written, keeping the mixed and lower case.
 */
public enum StaticKeys {
    Voltage,
    Power,
    Frequency,
    Charge,

    pv,
    battery,
    grid,
    load,
    oth,
    data,

    // energy
    Energy_Total,
    Energy_Year,
    Energy_Month,
    Energy_Day

}
