package app.lorvavia;

import orders.listeners.ActivateListener;

/** Abstract base for IB Key account models. */
public abstract class LorvaViaAccountModel extends LorvaViaModel {
    /**
     * Passes the host and id unchanged to LorvaViaModel.
     */
    public LorvaViaAccountModel(ModelRegistry host, String modelId) {
        super( host, modelId);
    }

    /**
     * Each subclass applies a named field value its own way.
     */
    public abstract void updateField( String name, String value);

    public abstract void updateValue(String val, String confirm);

    public abstract void applyResult( ActivateListener listener);
}
