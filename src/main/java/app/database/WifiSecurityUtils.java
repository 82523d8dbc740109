package app.database;

import java.util.List;

/**
 * Класс для определения самого высокого результат для каждого из типов Сети
 */
public abstract class WifiSecurityUtils {

    /**
     * The ordinal order is the ranking. Reordering the constants changes which label wins.
     */
    public enum WifiStandard {
        B,
        G,
        N,
        AC,
        AX
    }

    public enum SecurityType {
        OPEN,
        WPS,
        WEP,
        WPA,
        WPA_PERSONAL,
        WPA2_PERSONAL,
        WPA_ENTERPRISE,
        WPA2_ENTERPRISE,
        WPA3_PERSONAL,
        WPA3_ENTERPRISE
    }

    /**
     * Находит самый высокий стандарт Wi-Fi из списка меток (по ordinal в enum)
     *
     * @param labels список тегов
     * @return строковый тег самого высокого стандарта или null, если список пуст/нет валидных
     */
    public static String highestStandard(List<String> labels) {
        String highest = null;
        WifiStandard highestCode = null; // пока ничего не найдено

        if (labels == null || labels.isEmpty()) return null;

        for (String label : labels) {
            try {
                // Labels are trimmed, upper-cased and have spaces turned into underscores. For
                // example " ac " becomes AC. Unknown labels are logged and skipped.
                WifiStandard code = WifiStandard.valueOf(label.trim().toUpperCase().replace(" ", "_"));
                // The comparison is strictly greater, so among equal labels the first one is kept.
                if (highestCode == null || code.ordinal() > highestCode.ordinal()) {
                    highestCode = code;
                    highest = label;
                }
            } catch (IllegalArgumentException e) {
                System.out.println("Unknown mode Wi-Fi: " + label);
            }
        }
        return highest;
    }

    /**
     * Находит самый защищенный/стройный тип защиты для списка
     *
     * @param labels список тегов
     * @param preferred предпочтительный тип защиты, возвращается сразу, если найден
     * @return строковый тег самого высокого типа защиты или null, если ничего не найдено
     */

    public static String pickSecurity(List<String> labels, SecurityType preferred) {
        if (labels == null || labels.isEmpty()) return null;

        String highest = null;
        SecurityType highestCode = null;

        for (String label : labels) {
            try {
                // This uses the same normalization, so "wpa2 personal" becomes WPA2_PERSONAL.
                SecurityType code = SecurityType.valueOf(label.trim().toUpperCase().replace(" ", "_"));


                if (highestCode == null || code.ordinal() > highestCode.ordinal()) {
                    highest = label;
                    highestCode = code;
                }

                // сразу возвращаем предпочтительный, если он найден
                if (preferred != null && preferred == code) {
                    return label;
                }

            } catch (IllegalArgumentException e) {
                System.out.println("Неизвестный уровень защиты: " + label);
            }
        }
        return highest;
    }

}
