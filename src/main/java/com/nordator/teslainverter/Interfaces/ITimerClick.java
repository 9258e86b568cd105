package com.nordator.teslainverter.Interfaces;

public interface ITimerClick {
    /**
     * Position arrives as a String, unlike the int positions of IViewClickListener.
     */
    void onSwitchChanged(String position);
}
