/*
 * Lists the two export module kinds with their display labels. fromLabel matches a name without
 * regard to case and throws IllegalArgumentException when no label matches, null included.
 */
package app.pelnemex;

public enum ModuleType {
	MODULE_SURVEY("Survey"),
	MODULE_PREDICTIVE("Predictive");

	private final String label;

	ModuleType(String label) {
		this.label = label;
	}

	public static ModuleType fromLabel(String moduleName) {
		for (ModuleType type : values()) {
			if (type.label.equalsIgnoreCase(moduleName)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown module name: " + moduleName);
	}

	public String getLabel() {
		return label;
	}

}
