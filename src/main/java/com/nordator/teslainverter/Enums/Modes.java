/*
 * Groups integer codes for heater modes and on/off flags as nested classes of int constants. Codes
 * restart at zero in each group, so the same number means different things depending on which
 * group it is read against.
 */
package com.nordator.teslainverter.Enums;

public class Modes {

    public static class UserMode {
        public static final int AUTOMATIC = 0;
        public static final int GAS = 1;
        public static final int ELECTRIC = 2;
    }

    /**
     * Numbering differs from UserMode: here GAS is 0, whereas in UserMode 0 is AUTOMATIC and GAS
     * is 1, so a value must be checked against the right group.
     */
    public static class CurrentMode {
        public static final int GAS = 0;
        public static final int ELECTRIC = 1;
        public static final int BOTH = 2;
    }

    public static class SolarStatus {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    public static class BoostStatus {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    public static class TwoHoursWorkStatus {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    public static class VacationStatus {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    public static class HeaterStatus {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    public static class NOGasStatus {
        public static final int OFF = 0;
        public static final int ON = 1;
    }


}
