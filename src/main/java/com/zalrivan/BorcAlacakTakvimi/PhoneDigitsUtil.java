package com.zalrivan.BorcAlacakTakvimi;

/**
 * Rehber numaralarını on haneli ulusal biçime getirir, örneğin "+90 555 123 45 67" → "5551234567".
 */
public final class PhoneDigitsUtil {

    private PhoneDigitsUtil() {
    }

    /**
     * Keeps the digits, then drops the international prefix 00, the country code 90 and the trunk
     * 0. Gives "" for null or when no ten-digit number is left.
     */
    public static String normalizeTenDigit(String raw) {
        if (raw == null) {
            return "";
        }
        String d = raw.replaceAll("[^0-9]", "");
        if (d.startsWith("00")) {
            d = d.substring(2);
        }
        if (d.length() == 12 && d.startsWith("90")) {
            d = d.substring(2);
        }
        if (d.length() == 11 && d.startsWith("0")) {
            d = d.substring(1);
        }
        return d.length() == 10 ? d : "";
    }
}
