package events;

/**
 * Analytics steps of a survey or planning project whose event is sent once per project
 * (MainActivity.isEventLogged remembers which ones were sent).
 */
public enum SurveyStep {
    planning_press_export,
    planning_v_signal,
    planning_v_sir,
    planning_AddRouterDone,
    planning_AddRouterBack,
    planning_continueWithoutElement,
    planning_continueWithElement,
    readySurveyForStat
}
