/*
 * Keeps bit flags in one long, with every method working under one lock object. tryAddFlags and
 * tryRemoveFlags test and change the bits in one locked step, so when several threads race, only
 * one of them sees the change succeed.
 */
package text;

/**
 * Synchronized flag set
 */
public abstract class FlagSet {

    public long flags;
    public final Object lock = new Object();

    public void clear() {
        synchronized (lock) {
            flags = 0L;
        }
    }

    public boolean isEmpty() {
        synchronized (lock) {
            return flags == 0L;
        }
    }

    /**
     * True only when every requested bit is set: with flags 0b101, asking for 0b001 gives true,
     * asking for 0b011 gives false, and asking for 0 is always true.
     */
    public boolean hasFlags(long flag) {
        synchronized (lock) {
            return (flags & flag) == flag;
        }
    }

    /**
     * Lets callers hold the same monitor across several calls, because Java monitors can be
     * re-entered by the thread that holds them.
     */
    public Object getLock() {
        return lock;
    }

    public boolean tryAddFlags(long flag) {
        synchronized (lock) {
            // Partial overlap still counts as missing: with flags 0b001, adding 0b011 returns true
            // and leaves 0b011.
            boolean notHas = !hasFlags(flag);
            if (notHas) {
                addFlags(flag);
            }

            return notHas;
        }
    }

    public void addFlags(long flag) {
        synchronized (lock) {
            flags |= flag;
        }
    }

    /**
     * Returns false, changing nothing, unless every requested bit was set.
     */
    public boolean tryRemoveFlags(long flag) {
        synchronized (lock) {
            boolean has = hasFlags(flag);
            if (has) {
                flags &= ~flag;
            }

            return has;
        }
    }

}
