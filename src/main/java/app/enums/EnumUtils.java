package app.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.PredicateUtils;
import org.apache.commons.collections4.Transformer;

/**
 * Provides utility methods for enums.
 */
public abstract class EnumUtils {

    /**
     * Returns the enumConstants[index] at the given index. Note: empty enums return the fallback value.
     *
     * @param enumClass         the enum class
     * @param index             the index of enum constants
     * @param fallback          the fallback enum constant
     */
    public static Enum enumAt(Class enumClass, int index, Enum fallback) {
        // getEnumConstants returns null for a class that is not an enum, so such a class makes
        // this throw.
        Enum[] enumArr = (Enum[]) enumClass.getEnumConstants();

        // Negative or too-large indexes also give the fallback, so index 5 on a three-constant
        // enum returns it.
        return index >= 0 && index < enumArr.length ? enumArr[index] : fallback;
    }

    /**
     * Returns the first enum constant which passes the given test.
     *
     * @param enumClass   the enum class
     * @param test        the test filter
     * @param fallback    the fallback enum constant
     * @return            the first enum constant passing the test or the fallback if it doesn't exist
     */
    public static Enum firstMatch(Class enumClass, Predicate test, Enum fallback) {
        // Constants are searched in declaration order, so "first" means first declared.
        List enumSet = Arrays.asList((Enum[]) enumClass.getEnumConstants());
        List validEnums = new ArrayList(CollectionUtils.select(enumSet, test));

        return validEnums.isEmpty() ? fallback : (Enum) validEnums.get(0);
    }

    public static Set parseSet(Class enumClass, Set ordinals, Enum fallback) {
        EnumIndexTransformer enumIndexTransformer = new EnumIndexTransformer(enumClass, fallback);

        // Unparsable or out-of-range strings become the fallback, and duplicates collapse;
        // {"0","7"} on three constants gives {first constant, fallback}.
        Set enums = new HashSet<Enum>(CollectionUtils.collect(ordinals, enumIndexTransformer));

        // An empty result, for example from empty input, means every constant.
        return enums.isEmpty() ? enumSet(enumClass) : enums;
    }

    /**
     * The reverse of parseSet: ordinal 2 becomes "2".
     */
    public static Set ordinalsOf(Set enums) {
        return new HashSet<String>(CollectionUtils.collect(enums, new OrdinalStringifier()));
    }

    public static Set allOrdinals(Class enumClass) {
        Set enums = enumSet(enumClass);
        return new HashSet<String>(CollectionUtils.collect(enums, new OrdinalStringifier()));
    }

    public static Predicate negatedSelection(Class enumClass, Collection inputs, Transformer transformer) {
        Set enums = enumSet(enumClass);

        // Compares counts only, so when inputs hold at least as many items as there are constants,
        // acceptAll is returned without transforming anything.
        if (inputs.size() >= enums.size()) {
            return PredicateUtils.truePredicate();
        } else {
            Collection selected = CollectionUtils.collect(inputs, transformer);
            return selected::contains;
        }
    }

    public static Set enumSet(Class enumClass) {
        return new HashSet(Arrays.asList((Enum[]) enumClass.getEnumConstants()));
    }

    private static class EnumIndexTransformer implements Transformer {
        private final Class enumClass;
        private final Enum fallback;

        private EnumIndexTransformer(Class enumClass, Enum fallback) {
            this.enumClass = enumClass;
            this.fallback = fallback;
        }

        public Enum parseEnum(String ordinal) {
            // Any parse failure, including a null string, gives the fallback instead of throwing.
            try {
                int parsedOrdinal = Integer.parseInt(ordinal);

                return EnumUtils.enumAt(enumClass, parsedOrdinal, fallback);
            }

            catch (Exception e) {
                return fallback;
            }
        }

        @Override
        public Object transform(Object ordinal) {
            return parseEnum((String) ordinal);
        }
    }

    private static class OrdinalStringifier implements Transformer {
        @Override
        public Object transform(Object enumValue) {
            return toOrdinalString((Enum) enumValue);
        }

        public String toOrdinalString(Enum enumValue) {
            return enumValue.ordinal() + "";
        }
    }
}
