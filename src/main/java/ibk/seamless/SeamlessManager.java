package ibk.seamless;

import AlvoVik.LorvaViaClient;
import AlvoVik.SecondFactorType;
import app.lorvavia.LorvaViaModel;
import app.lorvavia.ModelRegistry;
import lorvavia.impl.SecondFactorCallback2;
import tasks.Notification2;

/**
 * The model that tells the authenticator server which second factor the user chose (ModelRegistry.getChooseFactorModel):
 * one choice runs at a time on the model's worker; the server's answer goes to the caller's SecondFactorCallback2.
 */
public class SeamlessManager extends LorvaViaModel {

    public static String tag = registerId("CSF");

    public SeamlessManager(ModelRegistry registry, String modelId) {
        super(registry, modelId);
    }

    @Override
    public String getModelName() {
        return tag;
    }

    /** Sends the chosen factor; false when another action of this model is still running. */
    public boolean chooseFactor(SecondFactorType type, SecondFactorCallback2 callback) {
        startModelTransaction();
        return setModelRunning(new ChooseFactorAction(getKeyApi(), type, callback));
    }

    public class ChooseFactorAction extends ModelAction {
        public final SecondFactorType type;
        public final SecondFactorCallback2 callback;

        public ChooseFactorAction(LorvaViaClient keyApi, SecondFactorType type, SecondFactorCallback2 callback) {
            super("ChooseFactorAction", keyApi, SeamlessManager.this);
            this.type = type;
            this.callback = callback;
        }

        @Override
        public Notification2 createNotifier() {
            return new Notification2("ChooseFactorAction notify") {
                @Override
                public void run() {
                    logger.log("ChooseFactorAction done", true);
                }
            };
        }

        @Override
        public void performAction(LorvaViaClient api) {
            logger.log("ChooseFactorAction started: " + type, true);
            api.chooseSecondFactor(isDebugMode(), type, callback);
        }
    }
}
