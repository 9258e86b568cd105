/*
 * Holds one timer entry: a time text, an integer value and an on/off flag.
 */
package com.nordator.teslainverter.Models

/**
 * Being a data class, two entries are equal when all three fields match.
 */
data class TimerModel(
    var time: String,
    var value: Int,
    var isSwitchOn: Boolean
)
