/*
 * Three scaling choices declared in the order FILL, FIT, NONE, giving ordinals 0 to 2.
 */
package app.scale;

public enum ScaleMode {
    FILL,
    FIT,
    NONE
}
