/*
 * Builds the 24 hourly time-slot labels for one day.
 */
package com.nordator.teslainverter.Helper;

import java.util.ArrayList;
import java.util.List;

public class ConstantData {


    public static List<String> timeSlots() {
        List<String> slots = new ArrayList<>();
        // Hours below 10 get a leading zero, so hour 5 gives "05:00 - 05:59" and hour 14 gives
        // "14:00 - 14:59".
        for (int i = 0; i < 24; i++) {
            if (i < 10) {
                slots.add("0" + i + ":00" + " - " + "0" + i + ":59");

            } else {
                slots.add("" + i + ":00" + " - " + i + ":59");
            }
        }
        return slots;
    }

}
