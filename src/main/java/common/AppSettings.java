package common;

/**
 * core.AppSettings under the name the recovery and check models import (its statics are inherited).
 */
public class AppSettings extends core.AppSettings {
    protected AppSettings() {
    }
}
