package np;

/**
 * Stand-in for the obfuscator's runtime class. The ids that the code passes through {@link #d(int)}
 * are declared at those very numbers in res/values/public.xml, so d hands each one back unchanged.
 */
public final class NPFog {
    private NPFog() {
    }

    public static int d(int id) {
        return id;
    }
}
