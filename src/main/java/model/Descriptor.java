/*
 * Declares lookups on a descriptor: name-to-index, per-key strings, value lists, child descriptors
 * and enabled flags, plus its record, size, validity and annotations.
 */
package model;

import list.ListUtils;

import java.util.List;

public interface Descriptor {
    int indexOf(String name);
    String getName();
    SpotRecord getRecord();
    int size();
    String getString(int key);
    boolean isValid();
    List getAnnotations();
    List getValues(int key);
    Descriptor getChild(int key);
    boolean isEnabled(int key);
    boolean isInline();

    /**
     * Static fallbacks ignore their argument: annotations come back as an empty list from
     * ListUtils, and the inline and suspend checks return false.
     */
    abstract class DescriptorDefaults {
        public static List defaultAnnotations(Descriptor descriptor) {
            return ListUtils.emptyList();
        }
        public static boolean defaultIsInline(Descriptor descriptor) {
            return false;
        }
        public static boolean defaultIsSuspend(Descriptor descriptor) {
            return false;
        }
    }
}
