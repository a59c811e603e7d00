/*
 * Named container of study settings: a fixed key and title plus a mutable list that addStudy
 * appends to and getStudies hands out directly.
 */
package app.study;

import java.util.ArrayList;
import java.util.List;

/**
 * A keyed, titled group of studies.
 */
public class StudyGroup {

    public final List studies = new ArrayList();

    public final String key;

    public final String title;

    public StudyGroup(String key, String title) {
        this.key = key;
        this.title = title;
    }

    public void addStudy(StudySettings study) {
        this.studies.add(study);
    }

    /**
     * @return the key
     */
    public String getKey() {
        return this.key;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return this.title;
    }

    public List getStudies() {
        return studies;
    }

    /**
     * Groups are equal when their keys match, whatever their titles and studies; hashCode likewise
     * uses only the key, so the key must not be null.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof StudyGroup
                && ((StudyGroup) obj).key.equals(this.key);
    }

    @Override
    public int hashCode() {
        return this.key.hashCode();
    }

    @Override
    public String toString() {
        return title + "(" + key + ")";
    }
}
