package settings;

/**
 * core.AppSettings under the name the phone number model imports (its statics are inherited).
 */
public class AppSettings extends core.AppSettings {
    protected AppSettings() {
    }
}
