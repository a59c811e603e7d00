/*
 * Names three kinds of application service as enum constants.
 */
package control;

public enum AppServiceType {
    TELEMETRY,
    AB_FEATURE_REST,
    WEB_APP_INJ_VUE3

}
