/*
 * Lists the named analytics events, each built with an enabled flag that the constructor stores on
 * the constant; every constant listed here passes false.
 */
package analytics;

public enum AnalyticsEvent {
  readySurveyForStat(false),

  planning_continueWithoutElement(false),
  planning_continueWithElement(false),
  planning_AddRouterDone(false),
  planning_AddRouterBack(false),

  planning_press_export(false),

  survey_show_InappAlert(false),
  planning_show_InappAlert(false),

  survey_close_InappAlert(false),
  planning_close_InappAlert(false),

  survey_get_InappAlert(false),
  planning_get_InappAlert(false),

  planning_v_signal(false),
  planning_v_sir(false),
  ;

  private boolean enabled;
  /**
   * Runs once per constant as the enum class initialises.
   */
  AnalyticsEvent(boolean value) {
    this.enabled = value;
  }
}
