package com.bumptech.glide;

import java.util.Locale;

/**
 * Stand-in for the obfuscated helper whose o upper-cases a country code; no served library has it.
 */
public class c_2 {
    public static String o(String code) {
        return code.toUpperCase(Locale.US);
    }
}
