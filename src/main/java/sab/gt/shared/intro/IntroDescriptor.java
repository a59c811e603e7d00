package sab.gt.shared.intro;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One feature introduction (a "new" badge or intro screen) and whether the user has seen it; kept
 * by IntroStorage as JSON records keyed by "ID".
 */
public class IntroDescriptor {
    private final String m_id;
    private volatile boolean m_done;

    public IntroDescriptor(String id) {
        m_id = id;
    }

    public String getId() {
        return m_id;
    }

    /** The user has seen the introduction. */
    public boolean isDone() {
        return m_done;
    }

    public void setDone(boolean done) {
        m_done = done;
    }

    /** The stored record; null for a descriptor without an id (it is not stored). */
    public JSONObject toJson() throws JSONException {
        if (m_id == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("ID", m_id);
        json.put("DONE", m_done);
        return json;
    }

    public void readFromJson(JSONObject json) throws JSONException {
        setDone(json.optBoolean("DONE"));
    }

    @Override
    public String toString() {
        return "IntroDescriptor[" + m_id + (m_done ? ", done" : "") + "]";
    }
}
