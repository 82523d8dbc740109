/*
 * Builds small HTML fragments for coloured text and turns HTML strings into Android Spanned text
 * for display.
 */
package com.lansatec.util;

import android.text.Html;
import android.text.Spanned;

public class TextUtils {

    /**
     * The color int is appended in decimal, so textToHtml("Hi", 255, true) gives <font
     * color='255'><small>Hi</small></font>; with small false the text is wrapped in strong.
     */
    public static String textToHtml(String text, int color, boolean small) {
        String openTag = small ? "<small>" : "<strong>";
        String closeTag = small ? "</small>" : "</strong>";
        return new StringBuilder()
                .append("<font color='")
                .append(color)
                .append("'>")
                .append(openTag)
                .append(text)
                .append(closeTag)
                .append("</font>")
                .toString();
    }

    public static Spanned fromHtml(String textWithHtmlTags) {
        // Legacy mode separates block-level elements with blank lines when the HTML is parsed.
        return Html.fromHtml(textWithHtmlTags, Html.FROM_HTML_MODE_LEGACY);
    }
}
