package sab.gt.activity.lorvavia;

import android.content.res.Resources;

import app.cards.CardProductAction;
import app.cards.MerchantCardAction;
import app.directdebit.TransactionRequestManager;
import app.key.KeyInfoFactory;
import app.lorvavia.CustomerVerificationModel;
import app.lorvavia.EnableUserModel;
import app.lorvavia.LocalRecoverySession;
import app.lorvavia.LorvaViaModel;
import app.lorvavia.ModelRegistry;
import app.lorvavia.PasswordSession;
import app.lorvavia.RemoteRecoverySession;
import app.session.SessionActivationController;
import lorvavia.check.LorvaViaCheckModel;
import sab.gt.activity.lorvavia.challenge.LorvaViaChallengeModel;
import secondfactor.prompt.BingoSecondFactorPrompt;
import secondfactor.prompt.SecondFactorPromptB;
import secondfactor.prompt.SecondFactorPromptC;

/**
 * The one model store of the LorvaVia screens: the controllers take their model from it by the
 * transaction id, so a model outlives a recreated screen (ModelRegistry keeps one per type). It
 * adds the card, check, challenge, session activation and direct debit models, cached the same way, and the registry's models under the names
 * the controllers ask for.
 */
public class LorvaViaModelStore extends ModelRegistry {
    private static LorvaViaModelStore s_instance;

    public CardProductAction cardProductAction;
    public MerchantCardAction merchantCardAction;
    public LorvaViaCheckModel checkModel;
    public LorvaViaChallengeModel challengeModel;
    public SessionActivationController sessionActivationModel;
    public TransactionRequestManager transactionRequestManager;

    public LorvaViaModelStore(Resources resources) {
        super(resources);
    }

    /** Created on first use with the given (application) resources. */
    public static synchronized LorvaViaModelStore instance(Resources resources) {
        if (s_instance == null) {
            s_instance = new LorvaViaModelStore(resources);
        }
        return s_instance;
    }

    @Override
    public KeyInfoFactory createResourceProvider(Resources resources) {
        return new LorvaViaInputRules(resources);
    }

    @Override
    public LocalRecoverySession createSecondFactorModel(ModelRegistry storage, String modelId) {
        return new SecondFactorPromptB(storage, modelId);
    }

    @Override
    public EnableUserModel createEnableUserModel(ModelRegistry storage, String modelId) {
        return new BingoSecondFactorPrompt(storage, modelId);
    }

    @Override
    public RemoteRecoverySession createPhoneModel(ModelRegistry storage, String modelId) {
        return new SecondFactorPromptC(storage, modelId);
    }

    private static boolean isCached(LorvaViaModel model, String modelId) {
        return model != null && model.checkModelId(modelId);
    }

    public CardProductAction getCardProductAction(String modelId) {
        if (!isCached(cardProductAction, modelId)) {
            cardProductAction = new CardProductAction(this, modelId);
        }
        return cardProductAction;
    }

    public MerchantCardAction createModelFor(String modelId) {
        if (!isCached(merchantCardAction, modelId)) {
            merchantCardAction = new MerchantCardAction(this, modelId);
        }
        return merchantCardAction;
    }

    public LorvaViaCheckModel createCheckModel(String modelId) {
        if (!isCached(checkModel, modelId)) {
            checkModel = new LorvaViaCheckModel(this, modelId);
        }
        return checkModel;
    }

    public LorvaViaChallengeModel getChallengeModel(String modelId) {
        if (!isCached(challengeModel, modelId)) {
            challengeModel = new LorvaViaChallengeModel(this, modelId);
        }
        return challengeModel;
    }

    public SessionActivationController getSessionActivationModel(String modelId) {
        if (!isCached(sessionActivationModel, modelId)) {
            sessionActivationModel = new SessionActivationController(this, modelId);
        }
        return sessionActivationModel;
    }

    public TransactionRequestManager getTransactionRequestManager(String modelId) {
        if (!isCached(transactionRequestManager, modelId)) {
            transactionRequestManager = new TransactionRequestManager(this, modelId);
        }
        return transactionRequestManager;
    }

    public PasswordSession createPasswordSession(String modelId) {
        return getSendPhoneModel(modelId);
    }

    public CustomerVerificationModel getCustomerVerificationModel(String modelId) {
        return getActivateModel(modelId);
    }

    public RemoteRecoverySession recoverySession(String modelId) {
        return getPhoneModel(modelId);
    }
}
