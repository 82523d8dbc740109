/*
 * Maps a module name to a new exporter: the survey label gives HeatMapExporter and the predictive
 * label gives PredictiveModule, matched without regard to case through ModuleType.
 */
package app.pelnemex;

import android.content.Context;

public abstract class ModuleFactory {

	public static ExportModule createModule(String moduleName, Context context) {
		ModuleType type = ModuleType.fromLabel(moduleName);
		switch (type) {
			case MODULE_SURVEY:
				return new HeatMapExporter(context);
			case MODULE_PREDICTIVE:
				return new PredictiveModule(context);
			default:
				throw new IllegalArgumentException("Unknown module: " + moduleName);
		}
	}

}
