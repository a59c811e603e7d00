package app.shared.persistent;

import app.webapp.ParsedProperties;

/**
 * Introductions of app features shown once to the user. Each keeps its state and the time it was
 * last shown; FeatureIntroManager saves them all (encode) and restores them (init) through the
 * shared persistent storage.
 */
public enum FeatureIntro {
    MTA(1, true),
    MOBILE_TOUR_VIDEO(2, false);

    public enum State {
        STATE_INITIAL,
        STATE_TO_BE_SHOWN,
        STATE_SHOWN;

        public boolean isShown() {
            return this == STATE_SHOWN;
        }
    }

    private static final int NAME = 1;
    private static final int STATE = 2;
    private static final int SHOWN_TIME = 3;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final int priority;
    private final boolean need24HourWait;
    private State state = State.STATE_INITIAL;
    private long shownTime;

    FeatureIntro(int priority, boolean need24HourWait) {
        this.priority = priority;
        this.need24HourWait = need24HourWait;
    }

    public int priority() {
        return priority;
    }

    /** Such an intro is held back while another intro was shown in the last 24 hours. */
    public boolean need24HourWait() {
        return need24HourWait;
    }

    public State state() {
        return state;
    }

    public void state(State state) {
        this.state = state;
    }

    public boolean isShown() {
        return state.isShown();
    }

    /** An intro not shown yet can still be shown. */
    public boolean canBeShown() {
        return !isShown();
    }

    public void markShown() {
        state = State.STATE_SHOWN;
        shownTime = System.currentTimeMillis();
        SharedPersistentStorage.getInstance().saveFeatureIntro();
    }

    /** Queues the intro to be shown again later. */
    public void showLater() {
        state = State.STATE_TO_BE_SHOWN;
        SharedPersistentStorage.getInstance().saveFeatureIntro();
    }

    public boolean wasShownLessThan24hAgo() {
        return shownTime > 0 && System.currentTimeMillis() - shownTime < DAY_MS;
    }

    /** A new user's intros count as seen without having been shown, so none holds others back. */
    public void applyDefaultsForNewUser() {
        shownTime = 0;
    }

    /** An upgrading user's queued intro has not been shown in this version yet. */
    public void applyDefaultsForUpgradeUser() {
        shownTime = 0;
    }

    public String encode() {
        ParsedProperties rec = new ParsedProperties();
        rec.setString(NAME, name());
        rec.setString(STATE, state.name());
        rec.setLong(SHOWN_TIME, shownTime);
        return rec.serialize();
    }

    public void init(ParsedProperties rec) {
        String stateName = rec.getString(STATE);
        for (State s : State.values()) {
            if (s.name().equals(stateName)) {
                state = s;
            }
        }
        shownTime = rec.getLong(SHOWN_TIME);
    }
}
