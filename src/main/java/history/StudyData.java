package history;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import utils.WheelView;

import app.study.StudyConfigManager;
import text.CoreUtils;

/**
 * Class is used to handle incoming study info within one message and store all received lines
 * 
 */
public class StudyData implements WheelView {
    /** Lines of the study, matched by their id */
    public final List lines = new ArrayList();

    public final String studyConfig;

    public String studyError;

    public StudyData(String studyConfig) {
        this.studyConfig = studyConfig;
    }

    /**
     * Merges the lines of the message with the same study config; lines without a match are merged with null
     * 
     * @param msgs
     * @param shift
     * @param dropPointsNotFound
     */
    public void mergeFrom(List msgs, int shift, boolean dropPointsNotFound) {
        final List lines2merge = new ArrayList(lines);

        if (msgs != null) {

            for (Iterator it = msgs.iterator(); it.hasNext();) {
                StudyData msg = (StudyData) it.next();

                if (CoreUtils.stringsEqual(studyConfig, msg.getStudyConfig())) {
                    // Consolidate all incoming studies
                    for (int k = lines2merge.size() - 1; k >= 0; k--) {
                        StudyLineData curr = (StudyLineData) lines2merge.get(k);
                        for (Iterator ittt = msg.lines.iterator(); ittt.hasNext();) {
                            StudyLineData currToPush = (StudyLineData) ittt.next();
                            if (CoreUtils.stringsEqual(currToPush.getId(), curr.getId())) {
                                curr.merge(currToPush, shift, dropPointsNotFound);
                                // Lines sets are merged - currents line doesn't require to be merged anymore
                                lines2merge.remove(curr);
                            }
                        }
                    }

                    // data was found, no need to search further
                    break;
                }
            }
        }

        // Remaining lines, which didn't match any msgs data
        for (Iterator it1 = lines2merge.iterator(); it1.hasNext();) {
            StudyLineData cd = (StudyLineData) it1.next();
            // Lines without a counterpart still get the shift applied via a null merge.
            cd.merge(null, shift, dropPointsNotFound);
        }
    }

    public String getColor() {
        final String defaultPlotColor = "#000000"; // black

        String studyName = getStudyName();
        // Unknown study names have no color; known ones get the default black.
        if (StudyConfigManager.findByName(studyName) == null) {
            return null;
        }

        return defaultPlotColor;
    }

    /** @return a copy with copied lines */
    @Override
    public StudyData copy() {
        return new StudyData(this);
    }

    /**
     * Lines are deep copied so changes to the copy don't touch the source.
     */
    public StudyData(StudyData data) {
        studyConfig = data.getStudyConfig();
        studyError = data.studyError;

        for (Iterator it = data.lines.iterator(); it.hasNext();) {
            StudyLineData line = (StudyLineData) it.next();
            addLine(line.copy());
        }
    }

    public StudyLineData getLine(int i) {
        return (StudyLineData) lines.get(i);
    }

    public String getStudyConfig() {
        return this.studyConfig;
    }

    /**
     * @param data
     * @param shift
     * @param pan
     */
    public StudyData(StudyData data, int shift, TimeSeriesPan pan) {
        studyConfig = data.getStudyConfig();
        studyError = data.studyError;

        for (Iterator it = data.lines.iterator(); it.hasNext();) {
            StudyLineData line = (StudyLineData) it.next();
            addLine(new StudyLineData(line, shift, pan));
        }
    }

    /**
     * Applies the pan data of the first study with the same config to the matching lines
     * 
     * @param data
     * @param pan
     */
    public void applyPan(List data, TimeSeriesPan pan) {
        for (Iterator it = data.iterator(); it.hasNext();) {
            StudyData d = (StudyData) it.next();
            if (!CoreUtils.stringsEqual(this.studyConfig, d.getStudyConfig())) {
                continue;
            }

            for (Iterator it1 = this.lines.iterator(); it1.hasNext();) {
                StudyLineData line = (StudyLineData) it1.next();

                for (Iterator it2 = d.lines.iterator(); it2.hasNext();) {
                    StudyLineData incoming = (StudyLineData) it2.next();

                    if (CoreUtils.stringsEqual(incoming.getId(), line.getId())) {
                        line.applyPan(incoming, pan);
                    }
                }
            }

            // Only the first study with the same config is applied.
            break;
        }
    }

    /**
     * @param errorTitle
     */
    public void setError(String errorTitle) {
        studyError = errorTitle;
    }

    /**
     * Applies the shift with the first study of the same config to the matching lines
     * 
     * @param msgs the new study data
     * @param shift the global shift
     */
    public void applyShift(List msgs, int shift) {
        for (Iterator it = msgs.iterator(); it.hasNext();) {
            StudyData msg = (StudyData) it.next();
            if (!CoreUtils.stringsEqual(this.studyConfig, msg.getStudyConfig())) {
                continue;
            }

            for (Iterator it1 = this.lines.iterator(); it1.hasNext();) {
                StudyLineData line = (StudyLineData) it1.next();

                for (Iterator it2 = msg.lines.iterator(); it2.hasNext();) {
                    StudyLineData incomingLine = (StudyLineData) it2.next();

                    if (CoreUtils.stringsEqual(incomingLine.getId(), line.getId())) {
                        line.applyShift(incomingLine, shift);
                    }
                }
            }

            break;
        }
    }

    public void addLine(StudyLineData line) {
        this.lines.add(line);
    }

    public int getLineCount() {
        return lines.size();
    }

    public String getStudyName() {
        // The name is the config part before the first '|', or the whole config.
        int i = studyConfig.indexOf('|');
        return i == -1 ? studyConfig : studyConfig.substring(0, i);
    }

    @Override
    public String toString() {
        return "StudyData [m_studyConfig=" + studyConfig + ", m_studyError=" + studyError + ", m_lines=" + lines + "]";
    }
}
