package com.lansatec.predictive;

/**
 * XorStrings
 *
 * Utility class for XOR-based string encoding and decoding
 */
public abstract class XorStrings {

    /**
     * Encrypts/decrypts a string using XOR with space character
     *
     * @param aValue Input string to be processed
     * @return XORed string
     */
    public static String xorSpace(String aValue) {
        // Applying this twice restores the input, as XOR with one key undoes itself.
        return xorWithKey(aValue, ' ');
    }

    /**
     * Encrypts/decrypts a string using XOR with the given key
     *
     * @param aValue Input string to be processed
     * @param aKey   Integer XOR key
     * @return XORed string
     */
    public static String xorWithKey(String aValue, int aKey) {
        return xorChars(aValue, aKey);
    }

    /**
     * Performs the actual XOR transformation on characters of the string
     *
     * @param aValue Input string to be processed
     * @param aKey   Integer XOR key
     * @return XORed string, or an empty string on failure
     */
    public static String xorChars(String aValue, int aKey) {
        // A null input throws inside the try and yields an empty string. Only the low 16 bits of
        // the key affect each char.
        try {
            StringBuilder result = new StringBuilder();
            if (!aValue.isEmpty()) {
                for (int i = 0; i < aValue.length(); i++) {
                    result.append((char) (aValue.charAt(i) ^ aKey));
                }
            }
            return result.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
