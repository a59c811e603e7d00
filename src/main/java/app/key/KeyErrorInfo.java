/*
 * Wraps a KeyCallbackError together with a name, a description text and a final flag, which
 * subclasses derive once from the error when the object is built. The getters expose those derived
 * values beside the error's own code and description, and toString combines the error's name,
 * code, final state and its own description.
 */
package app.key;

import AlvoVik.KeyCallbackError;

public abstract class KeyErrorInfo {

    public final KeyCallbackError error;
    public final boolean finalFlag;

    public final String name;
    public final String description;

    /**
     * The three abstract hooks run here, before any subclass constructor body, so an override must
     * work from the error argument alone and not from subclass fields, which are still unset at
     * this point.
     */
    public KeyErrorInfo(KeyCallbackError error) {
        this.error = error;
        this.name = computeName(error);
        this.description = computeDescription(error);
        this.finalFlag = checkFinal(error);
    }

    public abstract boolean checkFinal(KeyCallbackError error);

    public abstract String computeName(KeyCallbackError error);

    public abstract String computeDescription(KeyCallbackError error);

    public int getCode() {
        return error.getCode();
    }

    /**
     * Returns the error's own description; the text computed by computeDescription is read through
     * getDescriptionText instead.
     */
    public String getDescription() {
        return error.getDescription();
    }

    public KeyCallbackError getError() {
        return error;
    }

    public String getName() {
        return name;
    }

    public String getDescriptionText() {
        return description;
    }

    public boolean isFinal() {
        return finalFlag;
    }

    @Override
    public String toString() {
        return error.name() + "(" + error.getCode() + ", " + (finalFlag ? "isFinal" : "notFinal") + ") - " + error.getDescription();
    }

}
