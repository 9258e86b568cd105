package com.nordator.teslainverter.Models

import com.google.gson.annotations.SerializedName

class GeyserModel {
    // HT    - Heater Status (Geyser Status)
    // SO    - Solar Status
    // TM    - Current Temperature
    // RD    - Current Random Number
    // HR    - Current Hour
    // MN    - Current Minute
    // UM    - Current User Mode
    // UG    - Gas Unit Consumption
    // UE    - Electric Unit Consumption
    // BO    - Boost status
    // VA    - vacation status
    // TI    - programmable timer
    // SR    - Serial Reference Number
    // TH    - 2 Hours Work

    // NG    - No Gas Error

    // ER    - Fault Code
    // TL    - Temperature Limit
    // TY    - Geyser Type
    // MD    - Current Mode

    // VR    - Firmware Version

    @SerializedName("HT")
    var heaterStatus: Int = 0

    /**
     * A missing numeric key leaves its field at 0, so 0 also means "not sent".
     */
    @SerializedName("SO")
    var solarStatus: Int = 0

    @SerializedName("TM")
    var currentTemperature: Int = 0

    @SerializedName("RD")
    var randomNumber: Int = 0

    @SerializedName("HR")
    var currentTimeHour: Int = 0

    @SerializedName("MN")
    var currentTimeMinute: Int = 0

    @SerializedName("UM")
    var userMode: Int = 0

    /**
     * Parsed as Double so fractional unit counts are kept.
     */
    @SerializedName("UG")
    var consumedGasUnit: Double = 0.0

    @SerializedName("UE")
    var consumedElectricUnit: Double = 0.0

    @SerializedName("BO")
    var boostStatus: Int = 0

    @SerializedName("VA")
    var vacationStatus: Int = 0

    /**
     * A missing or null TI leaves this unset, and reading it throws
     * UninitializedPropertyAccessException. SR, TY and VR behave the same way.
     */
    @SerializedName("TI")
    lateinit var timerStatus: String

    @SerializedName("SR")
    lateinit var serialNumber: String

    @SerializedName("TH")
    var twoHoursWorkStatus: Int = 0

    @SerializedName("NG")
    var noGasError: Int = 0

    @SerializedName("ER")
    var faultCode: Int = 0

    @SerializedName("TL")
    var temperatureLimit: Int = 0

    @SerializedName("TY")
    lateinit var geyserType: String

    @SerializedName("MD")
    var currentMode: Int = 0

    @SerializedName("VR")
    lateinit var firmwareVersion: String

}
