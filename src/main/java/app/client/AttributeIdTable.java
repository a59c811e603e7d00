package app.client;

import res.StyleableAttrs;

/**
 * Styleable attribute arrays of the app's custom views under the names their code uses.
 */
public final class AttributeIdTable {

    /** ContractDetails4LegsView: index 0 the header layout (cd4LegsHeaderLayout), 1 the row layout (cd4LegsRowLayout). */
    public static final int[] legsViewAttrs = StyleableAttrs.ContractDetails4LegsView;

    private AttributeIdTable() {
    }
}
