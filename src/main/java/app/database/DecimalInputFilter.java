/*
 * Accepts an edit only if the resulting text is one or more digits, optionally followed by a dot
 * and at most maxDecimals digits. Returning null keeps the edit, and returning an empty string
 * drops it.
 */
package app.database;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalInputFilter implements InputFilter {
    private final int maxDecimals;


    public DecimalInputFilter(int decimals) {
        this.maxDecimals = decimals;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String temp = dest.toString();

        String tempAfter = temp.substring(0, dstart) + source.subSequence(start, end) + temp.substring(dend);

        // With maxDecimals 2, "12." and "12.34" pass, while "12.345", ".5" and empty text fail, so
        // clearing the whole field is refused.
        if (!tempAfter.matches("^\\d+(\\.\\d{0," + maxDecimals + "})?$")) {
            return "";
        }

        return null;
    }
}
