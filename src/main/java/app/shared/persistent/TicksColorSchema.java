package app.shared.persistent;

/**
 * Colours of price ticks: REGULAR shows rises in the positive colour, INVERSE swaps the two colours
 * (the default for first installs in Chinese or Japanese). Saved in AppConfig by its code name.
 */
public enum TicksColorSchema {
    REGULAR("REGULAR"),
    INVERSE("INVERSE");

    private final String codeName;

    TicksColorSchema(String codeName) {
        this.codeName = codeName;
    }

    public String codeName() {
        return codeName;
    }

    /** Null when no schema has the code name. */
    public static TicksColorSchema byCodeName(String codeName) {
        for (TicksColorSchema schema : values()) {
            if (schema.codeName.equals(codeName)) {
                return schema;
            }
        }
        return null;
    }
}
