package app.shared.chart;

import app.shared.persistent.AppConfig;
import app.study.StudyConfigManager;

/**
 * Keeps the chart study preferences stored in AppConfig and the loaded study configs in step: after
 * login the stored configs are loaded, and the first chart gets the default study preselected once.
 */
public final class ChartPrefsSync {

    /** Told when the chart preferences were saved (settings panels refresh the chart). */
    public interface PrefsListener {
        void onPrefsChanged();
    }

    private ChartPrefsSync() {
    }

    /** Marks the first-chart study preselection as done. */
    public static void ensureFlagSet() {
        AppConfig.instance.setFirstChartStudyPreselected(true);
    }

    /** Loads the stored study configs; the default study is preselected once, on the first sync. */
    public static void sync() {
        AppConfig config = AppConfig.instance;
        StudyConfigManager.loadStudyConfig(config.getChartStudyGroupConfig(), config.getChartStudyConfig());
        if (!config.getFirstChartStudyPreselected() && StudyConfigManager.selectDefaultStudy()) {
            ensureFlagSet();
        }
    }
}
