/*
 * Builds a fixed display summary of a router model: its id, its name and a one-line description.
 * The constructor copies id and name from the model and computes the description once through
 * buildDescription, so the getters return values set at construction. The description lists each
 * Wi-Fi band the model has, with that band's modes, and then the model's power.
 */
package app.router;

import com.lansatec.predictive.GeometryUtils;
import com.lansatec.predictive.RouterData;

public class ModelSummary {

    private long id;
    private String name;
    private String description;

    public ModelSummary(RouterData.Model model) {
        id = model.Id;
        name = model.Name;
        description = buildDescription(model);
    }

    /**
     * Returns an empty string for a null model; a non-null model must have a non-null Band. Each
     * band present adds its label, its modes joined by "/" and a trailing ", ", and the power
     * always comes last, cast to int after rounding, followed by " dBm". For example, a model with
     * only a 2.4 GHz band with modes b, g and n gives "2.4 GHz b/g/n, " followed by the power.
     */
    public static String buildDescription(RouterData.Model model)
    {
        StringBuilder result = new StringBuilder("");

        if (model != null)
        {
            if (model.Band.wiFiBand2 != null)
            {
                boolean firstEntry = true;
                result.append("2.4 GHz ");
                for (String ms: model.Band.wiFiBand2.Mode)
                {
                    // The separator goes only between modes, so an empty mode list leaves "2.4 GHz
                    // , ".
                    result.append((firstEntry) ? "" : "/" ).append(ms);
                    if (firstEntry) firstEntry = false;
                }

                result.append(", ");
            }

            if (model.Band.wiFiBand5 != null)
            {
                boolean firstEntry = true;
                result.append("5 GHz ");
                for (String ms: model.Band.wiFiBand5.Mode)
                {
                    result.append((firstEntry) ? "" : "/" ).append(ms);
                    if (firstEntry) firstEntry = false;
                }

                result.append(", ");
            }

            if (model.Band.wiFiBand6 != null)
            {
                boolean firstEntry = true;
                result.append("6 GHz ");
                for (String ms: model.Band.wiFiBand6.Mode)
                {
                    result.append((firstEntry) ? "" : "/" ).append(ms);
                    if (firstEntry) firstEntry = false;
                }

                result.append(", ");
            }

            result.append((int) GeometryUtils.roundToFloat(model.Power, 0)).append(" dBm");
        }

        return result.toString() ;
    }

    public String getDescription()
    {
        return description;
    }

    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }
}
