/*
 * Cuts a number to at most one decimal by flooring its string form, so 3.79 gives "3.7" and 2.0
 * gives "2".
 */
package com.nordator.teslainverter.Utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class Util {

    public static String roundUpToOneDecimalsWithoutRounding(Object number) {
        DecimalFormat df = new DecimalFormat("#.#");
        df.setRoundingMode(RoundingMode.FLOOR);
        return df.format(Double.parseDouble(String.valueOf(number)));
    }
}
