/*
 * Keeps process-wide static state for study templates and the user's chosen studies.
 * whenConfigsLoaded fetches the STUDY_CONFIG and GROUP_CONFIG texts from the server, and
 * loadStudyConfig parses them through MenuDataSource into the studies list of StudyGroups.
 * applyUserSelection and selectDefaultStudy then copy templates from that list into
 * selectedStudies, so templates must be loaded first. Every access to selectedStudies is
 * synchronized on the list itself, while studies, loaded and the config texts are plain static
 * fields.
 */
package app.study;

import history.StudyLineData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.contract2.SecType;
import control.Control;
import request.ConfigItem;
import request.ResponseListener;
import study.MenuDataSource;
import text.CoreUtils;
import utils.MessageUtils;
import utils.StringHelper;
import utils.StringVector;

/**
 * manages users selection of study configs
 */
public abstract class StudyConfigManager {
    /**
     * Holds StudyGroup objects; a successful parse replaces the list as a whole, and the find
     * methods read it.
     */
    public static List studies = new ArrayList();

    /**
     * Set by any server response, even one from which no config could be parsed.
     */
    public static boolean loaded;

    public final static List selectedStudies = new ArrayList();

    /**
     * The raw texts of the last successful parse.
     */
    public static String studyConfigText;
    public static String groupConfigText;

    /**
     * Id of the SEPARATE_CHART placement, read once when the class loads.
     */
    public static final int separateChartPlacement = StudyLineData.StudyLinePlacement.SEPARATE_CHART.id();

    public static void setLoaded(boolean b) {
        loaded = b;
    }

    /**
     * Clears the loaded flag and stored texts so the next whenConfigsLoaded asks the server again;
     * studies and selectedStudies are left as they are.
     */
    public static void reset() {
        setLoaded(false);
        studyConfigText = null;
        groupConfigText = null;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static void loadStudyConfig(String groupConfigStr, String configStr) {
        // A blank study config is ignored and keeps the current templates.
        if (!CoreUtils.isNotBlank(configStr))
            return;
        MenuDataSource tds = new MenuDataSource();
        try {
            // The texts are stored only after parse returns, so a parse exception leaves studies
            // and both texts unchanged and is only logged.
            studies = tds.parse(groupConfigStr, configStr);
            studyConfigText = configStr;
            groupConfigText = groupConfigStr;
        } catch (Exception e) {
            MessageUtils.logErrorWithCause("error parsing studies config: "
                    + e + ".config: '" + configStr + "' :", e);
        }
    }

    /**
     * Expects entries separated by '||', each made of '|'-separated fields: an enabled flag, a
     * study id, then key=value pairs, e.g. 'true|s1|len=14||false|s2'. Each entry works on a copy
     * of the matching template, so templates are never modified.
     */
    public static void applyUserSelection(String value) {
        MessageUtils.logWithFlag("apply last user selected config: '" + value
                + "'", true);
        // A null value leaves the current selection untouched.
        if (value == null)
            return;

        List newStudies = new ArrayList();
        StringVector sv = StringHelper.splitToVector(value, "||");
        List studyStrs = Arrays.asList(sv.toStringArray());
        for (Iterator it = studyStrs.iterator(); it.hasNext();) {
            String studyStr = (String) it.next();
            sv = StringHelper.splitToVector(studyStr, "|");
            List pairs = Arrays.asList(sv.toStringArray());
            int size = pairs.size();
            // Entries with fewer than two fields are skipped.
            if (size < 2)
                continue;

            // Only the exact string 'true' enables the study.
            boolean isEnabled = CoreUtils.areEqual("true", (String) pairs.get(0));
            String id = (String) pairs.get(1);
            StudySettings templateStudy = findStudy(id);
            if (templateStudy != null) {
                Map pairsMap = new HashMap();
                for (int i = 2; i < size; i++) {
                    String pairStr = (String) pairs.get(i);
                    // Pairs split at the first '=', so 'a=b=c' maps a to 'b=c'; pieces without '='
                    // are dropped.
                    int index = pairStr.indexOf("=");
                    if (index == -1) {
                        continue;
                    }
                    pairsMap.put(pairStr.substring(0, index), pairStr
                            .substring(index + 1));
                }
                StudySettings st = templateStudy.copy();
                st.setEnabled(isEnabled);
                st.applyValues(pairsMap);
                newStudies.add(st);
            } else {
                MessageUtils.logError("user study config entry '" + studyStr
                        + "' ignored - no such study");
            }
        }

        // The new list is built outside the lock and swapped in at once, so readers never see a
        // half-applied selection.
        synchronized (selectedStudies) {
            selectedStudies.clear();
            selectedStudies.addAll(newStudies);
        }
    }

    /**
     * Runs the callback at once if configs are loaded; otherwise it sends one request for both
     * configs and runs the callback from the response listener, whatever the response contained.
     */
    public static void whenConfigsLoaded(final Runnable callback) {
        if (isLoaded()) {
            callback.run();
        } else {
            MessageUtils.logWithFlag(
                    "requesting STUDY_CONFIG & GROUP_CONFIG from server...",
                    true);
            List ids = new ArrayList();
            ids.add(new ConfigItem("STUDY_CONFIG"));
            ids.add(new ConfigItem("GROUP_CONFIG"));
            Control.getInstance().sendScannerRequest(ids,
                    new ResponseListener() {

                        @Override
                        public void onResponse(List config) {
                            setLoaded(true);
                            if (config != null) {
                                String studyConfig = null;
                                String groupConfig = null;
                                for (Iterator it = config.iterator(); it
                                        .hasNext();) {
                                    ConfigItem item = (ConfigItem) it.next();
                                    // Items with a non-empty status are skipped.
                                    if (!CoreUtils.isEmpty(item.getStatus())) {
                                        continue;
                                    }
                                    String configData = item.getData();
                                    String configName = item.getName();
                                    if (configName.equals("STUDY_CONFIG")) {
                                        studyConfig = configData;
                                    } else if (configName.equals("GROUP_CONFIG")) {
                                        groupConfig = configData;
                                    }
                                }
                                // Both texts are needed; if either is missing, loaded is still
                                // true but the templates stay as they were.
                                if (studyConfig != null && groupConfig != null) {
                                    loadStudyConfig(groupConfig, studyConfig);
                                }
                            }
                            callback.run();
                        }
                    });

        }
    }

    /**
     * Returns the first study of the first group that has any, skipping empty groups; null when no
     * group has studies.
     */
    public static StudySettings findFirstStudy() {
        for (Iterator it = studies.iterator(); it.hasNext();) {
            StudyGroup studyGroup = (StudyGroup) it.next();
            List studies = studyGroup.getStudies();
            for (Iterator iterator = studies.iterator(); iterator.hasNext();) {
                StudySettings studySettings = (StudySettings) iterator.next();
                return studySettings;
            }
        }
        return null;
    }

    /**
     * @param studyId
     *            to find
     * @return found study settings, or null
     */
    public static StudySettings findStudy(String studyId) {
        // Searches groups in list order and returns the first template whose id equals studyId;
        // the local list shadows the static studies field.
        for (Iterator it = studies.iterator(); it.hasNext();) {
            StudyGroup studyGroup = (StudyGroup) it.next();
            List studies = studyGroup.getStudies();
            for (Iterator iterator = studies.iterator(); iterator.hasNext();) {
                StudySettings studySettings = (StudySettings) iterator.next();
                if (studySettings.getId().equals(studyId))
                    return studySettings;
            }
        }
        return null;
    }

    /**
     * @param name
     *            study name to find
     * @return the first template with that name, or null
     */
    public static StudySettings findByName(String name) {
        for (Iterator it = studies.iterator(); it.hasNext();) {
            StudyGroup studyGroup = (StudyGroup) it.next();
            for (Iterator iterator = studyGroup.getStudies().iterator(); iterator.hasNext();) {
                StudySettings studySettings = (StudySettings) iterator.next();
                if (CoreUtils.areEqual(name, studySettings.getName()))
                    return studySettings;
            }
        }
        return null;
    }

    public static void addSelectedStudy(StudySettings studySettings) {
        synchronized (selectedStudies) {
            selectedStudies.add(studySettings);
        }
    }

    /**
     * Removes only the first element equal to the argument, and nothing when there is none.
     */
    public static void removeSelectedStudy(StudySettings studySettings) {
        synchronized (selectedStudies) {
            int index = selectedStudies.indexOf(studySettings);
            if (index != -1) {
                selectedStudies.remove(index);
            }
        }
    }

    public static StudySettings[] getSelectedStudies() {
        synchronized (selectedStudies) {
            // Returns a snapshot array, so callers can iterate without holding the lock.
            StudySettings[] settings = new StudySettings[selectedStudies.size()];
            return (StudySettings[]) selectedStudies.toArray(settings);
        }
    }

    /**
     * Writes each selected study as its enabled flag, '|', its key and a trailing '||'; e.g. two
     * studies give 'true|k1||false|k2||'.
     */
    public static String serializeSelectedStudies() {
        StringBuilder sb = new StringBuilder();
        synchronized (selectedStudies) {
            for (Iterator it = selectedStudies.iterator(); it.hasNext();) {
                StudySettings studySettings = (StudySettings) it.next();
                sb.append(studySettings.isEnabled());
                sb.append("|");
                sb.append(studySettings.getKey());
                sb.append("||");
            }
        }
        return sb.toString();
    }

    /**
     * Collects the toKeyString text of enabled studies only. When the cache manager is indexed,
     * each title gets a prefix that counts enabled studies alone, so [A on, B off, C on] gives
     * ['0/A', '1/C']. Returns null rather than an empty list.
     */
    public static List getSelectedTitles(String disabledLabel) {
        List result = new ArrayList();
        synchronized (selectedStudies) {
            int i = 0;
            for (Iterator it = selectedStudies.iterator(); it.hasNext();) {
                StudySettings studySettings = (StudySettings) it.next();
                if (studySettings.isEnabled()) {
                    String title = studySettings.toKeyString(disabledLabel);
                    if (Control.getInstance().getCacheManager().isIndexed()) {
                        title = i + "/" + title;
                    }
                    result.add(title);
                    i++;
                }
            }
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Adds a resolved copy of the first template only when nothing is selected and templates
     * exist; returns true only when a study was added.
     */
    public static boolean selectDefaultStudy() {
        synchronized (selectedStudies) {
            if (selectedStudies.isEmpty()) {
                if (studies.size() > 0) {
                    StudySettings defStudy = findFirstStudy();
                    if (defStudy != null) {
                        // make a copy to keep original untouched
                        StudySettings selStudy = defStudy.copy();
                        selStudy.resolveAll(SecType.STOCK.getCode());
                        selectedStudies.add(selStudy);
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
