package resources;

/**
 * Build-wide flags fixed when the app state is set up.
 */
public class AppFlags {
    private final boolean demoBuild;

    public AppFlags(boolean demoBuild) {
        this.demoBuild = demoBuild;
    }

    public boolean isDemoBuild() {
        return demoBuild;
    }
}
