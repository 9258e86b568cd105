package com.nordator.teslainverter.Interfaces;

public interface ITimerClick {
    /**
     * Gets the state of every time slot after a switch changed, as one string of '1' and '0'.
     */
    void onSwitchChanged(String timerStatus);
}
