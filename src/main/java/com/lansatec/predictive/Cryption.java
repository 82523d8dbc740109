/*
 * Encrypts a string by XOR-ing each character with a key, 0x20 unless one is given. Applying the
 * same XOR again restores the text, so Decrypt simply calls Encrypt.
 */
package com.lansatec.predictive;

public class Cryption {
    private static final byte KEY = 0x20;

    public static String Decrypt(String text, int key) {
        return Encrypt(text, key);
    }

    public static String Decrypt(String text) {
        return Decrypt(text, KEY);
    }

    public static String Encrypt(String text, int key) {
        try {
            StringBuilder result = new StringBuilder();
            // An empty text skips the loop and returns an empty string. A null text throws inside
            // the try, so the method returns "" instead of propagating the exception.
            if (text.isEmpty() == false) {
                int textLength = text.length();
                for (int i = 0; i < textLength; i++) {
                    // Each char is XOR-ed with the low 16 bits of the key, so the result always
                    // has the same length as the input.
                    result.append((char) (text.charAt(i) ^ key));
                }
            }
            return result.toString();
        } catch (Exception ex) {
        }

        return "";
    }


    public static String Encrypt(String text) {
        return Encrypt(text, KEY);
    }
}
