/*
 * Runs telemetry work on one low-priority background thread and builds the JSON pieces that
 * telemetry messages share. putDeviceInfoAt collects production mode, language, device id,
 * platform name, OS and version into a child object. It takes user details from the current
 * session when one exists. buildInterruptMessage creates the process-interrupt message.
 */
package control;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import lombok.SneakyThrows;
import login.UserCredentials;
import org.json.JSONException;
import org.json.JSONObject;
import app.shared.activity.login.LanguageManager;
import shared.app.BaseClient;
import app.shared.persistent.AppConfig;
import session.UserSession;
import text.CoreUtils;
import threads.BaseWorkerThread;
import utils.DebugSettings;

public abstract class TelemetryManager {
  /**
   * A single-thread executor, so submitted tasks run one at a time in submission order.
   */
  public static final ScheduledExecutorService TELEMETRY_EXECUTOR =
      Executors.newSingleThreadScheduledExecutor(TelemetryManager::newTelemetryThread);

  public static Thread newTelemetryThread(Runnable r) {
    Thread thread = new BaseWorkerThread(r, "TelemetryManager");
    // Minimum priority keeps telemetry from competing with the app's other threads for CPU.
    thread.setPriority(Thread.MIN_PRIORITY);
    return thread;
  }

  public static void submitTask(Runnable r) {
    TELEMETRY_EXECUTOR.execute(r);
  }

  public static Control getService() {
    return Control.getInstance();
  }

  /**
   * Both a live connection and a completed login are required.
   */
  public boolean isSessionReady() {
    Control pService = getService();
    return pService.isConnected() && pService.isLoggedIn();
  }

  public static void putDeviceInfo(JSONObject json, boolean asChild) throws JSONException {
    putDeviceInfoAt(json, "device_info", asChild);
  }

  public static void putDeviceInfoAt(JSONObject json, String key, boolean asChild) throws JSONException {
    JSONObject deviceInfo = new JSONObject();
    UserCredentials credentials = null;
    UserSession baseInfo = BaseClient.getInstance().getSession();
    if (baseInfo != null) {
      credentials = baseInfo.getUser();
    }
    // prod is 0 in production and 1 otherwise, taken from the session user when one exists, else
    // from the app's paper-trading setting.
    deviceInfo.put(
        "prod",
        (credentials != null
                ? credentials.isProd()
                : isProdMode())
            ? 0
            : 1);
    deviceInfo.put("lang", getLanguage());
    deviceInfo.put("device", getDeviceId());
    deviceInfo.put("platform", getServiceName());
    deviceInfo.put("os", "aos");
    // user_alias is added only for child objects that have a session user with a non-empty display
    // login.
    if (asChild && credentials != null) {
      String alias = credentials.getDisplayLogin();
      if (CoreUtils.isNotEmpty(alias)) {
        deviceInfo.put("user_alias", alias);
      }
    }
    putVersion(deviceInfo);
    json.put(key, deviceInfo);
  }

  public static void putVersion(JSONObject json) throws JSONException {
    json.put("version", DebugSettings.getInstance().getVersion());
  }

  public static String getDeviceId() {
    DebugSettings settings = DebugSettings.getInstance();
    // For example, service name "s", manufacturer "m" and model "x" give "s:mx", with the two
    // sanitized parts joined without a separator.
    return getServiceName()
        + ":"
        + CoreUtils.sanitize(settings.getManufacturer())
        + CoreUtils.sanitize(settings.getModel());
  }

  public static String getServiceName() {
    return AppType.currentApp().nameForExternalService(AppServiceType.TELEMETRY);
  }

  public static String getLanguage() {
    return LanguageManager.getAppLanguageTag();
  }

  public static boolean isProdMode() {
    return !AppConfig.instance.getPaperTrading();
  }

  /**
   * Lombok's SneakyThrows lets a JSONException from put escape without a throws clause.
   */
  @SneakyThrows
  public static JSONObject buildInterruptMessage(String interruptDesc) {
    return new JSONObject()
        .put("a", "process_interrupt")
        .put("c", interruptDesc)
        .put("reason", "WindowClose");
  }
}
