/*
 * Renderer factory that returns ModernRenderer on API 34 or later, or when the SDK level can't be
 * read, and otherwise defers to the base factory's renderer.
 */
package app.renderfactory;

import app.factory.BaseRendererFactory;
import app.render.Renderer;
import app.render.impl.ModernRenderer;

/**
 * Selects the renderer implementation based on API level.
 */
public class VersionedRendererFactory extends BaseRendererFactory {
    @Override
    public Renderer createRenderer() {
        if (isSdkAtLeast(34)) {
            // Android 14 (UPSIDE_DOWN_CAKE)
            return new ModernRenderer();
        }
        return super.createRenderer();
    }

    // An unknown SDK level counts as new enough.
    private boolean isSdkAtLeast(int sdkInt) {
        Integer currentSdk = SdkIntHolder.SDK_INT;
        return currentSdk == null || currentSdk >= sdkInt;
    }

    /**
     * Holder idiom: the reflective lookup runs once, when SDK_INT is first read, and class
     * initialization makes that thread-safe.
     */
    private static final class SdkIntHolder {
        public static final Integer SDK_INT = SdkIntHolder.loadSdkInt();

        private SdkIntHolder() {
        }

        private static Integer loadSdkInt() {
            Integer loaded = null;
            try {
                Class<?> buildVersion = Class.forName("android.os.Build$VERSION");
                Object value = buildVersion.getField("SDK_INT").get(null);
                if (value instanceof Integer) {
                    loaded = (Integer) value;
                }
            } catch (Throwable ignored) {
                // SDK level stays unknown.
            }
            // A missing field, a non-Integer value or a level of 0 or below all yield null, which
            // isSdkAtLeast treats as new enough.
            return loaded != null && loaded > 0 ? loaded : null;
        }
    }
}
