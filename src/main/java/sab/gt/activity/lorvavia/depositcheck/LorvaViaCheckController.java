/*
 * Drives the check-deposit flow inside a host fragment: disclaimer, deposit form, camera capture
 * of the front and back, PIN entry, upload, scan result, then an accepted or failed page. Captured
 * images live in a retained ImageFragment and are copied into the model only while state is saved.
 * Amount, account and result details are restored from the saved bundle. Child fragments are found
 * again by tag so that listeners and images can be reattached. The model reports upload and scan
 * outcomes through listener callbacks; the listener is detached on pause and reattached in
 * refreshUi. Each step is reached only from the previous one's callback.
 */
package sab.gt.activity.lorvavia.depositcheck;

import AlvoVik.KeyCallbackError;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import callback.Callback;
import lorvavia.check.CheckGetResultAction;
import lorvavia.check.DepositDetails;
import lorvavia.check.LorvaViaCheckModel;
import app.directdebit.DirectDebitAccount;
import common.ErrorModel;
import app.lorvavia.LorvaViaModel;
import app.key.KeyLabel;

import sab.gt.activity.lorvavia.LorvaViaFragmentController;
import sab.gt.activity.lorvavia.LorvaViaHostFragment;
import sab.gt.app.R;
import app.alvonor.lorvavia.LorvaViaErrorDescriber;
import app.alvonor.lorvavia.LorvaViaLabel;
import app.shared.persistent.AppConfig;

public class LorvaViaCheckController extends LorvaViaFragmentController
            implements LorvaViaCheckDisclaimerFragment.ReviewListener, LorvaViaCheckDepositFragment.DepositCheckListener,
                       LorvaViaCheckModel.ModelListener
{
    /**
     * Saved-state keys for the fields below; onSaveStateInternal writes them and the constructor
     * reads them back.
     */
    private static final String KEY_AMOUNT = "LorvaViaCheckController.amount";
    private static final String KEY_ACCOUNT = "LorvaViaCheckController.account";
    private static final String KEY_CHECK_DETAILS = "LorvaViaCheckController.checkDetails";

    /**
     * Deposit amount taken from a valid submission and set to NaN once the upload starts; NaN is
     * never saved, and NaN is the default on restore.
     */
    public double amount;
    /**
     * Account chosen at submission; it is attached to checkDetails both on restore and when a
     * result arrives, because the deposit details do not carry it.
     */
    public DirectDebitAccount account;
    public LorvaViaCheckDepositFragment depositFragment;
    public ImageFragment imageFragment;
    public LorvaViaCheckLimitFragment limitFragment;
    public LorvaViaCheckProcessingFragment processingFragment;
    public LorvaViaCheckAcceptedFragment acceptedFragment;
    public LorvaViaCheckFailedFragment failedFragment;
    /**
     * Details of an accepted deposit from showCheckResult; stays null when the scan failed.
     */
    public DepositDetails checkDetails;

    public LorvaViaCheckController(Bundle savedInstanceState, LorvaViaHostFragment hostFragment,
                                int containerId, Bundle extras)
    {
        super(savedInstanceState, hostFragment, containerId, extras);

        // Retained fragment that keeps the check images.
        FragmentManager fragmentManager = getChildManager();
        // The "image" tag is how the retained fragment is found again after recreation; it has no
        // container and only holds image data.
        imageFragment = (ImageFragment) fragmentManager.findFragmentByTag("image");
        if (imageFragment == null) {
            imageFragment = new ImageFragment();
            imageFragment.setRetainInstance(true);
            fragmentManager.beginTransaction().add(imageFragment, "image").commit();
        }
        else {
            // Restore images kept in the model if the retained fragment has none.
            if (imageFragment.getFrontCompressed() == null && ((LorvaViaCheckModel) getModel()).getFrontImage() != null) {
                imageFragment.setCheckFront(((LorvaViaCheckModel) getModel()).getFrontImage());
            }
            ((LorvaViaCheckModel) getModel()).setFrontImage(null);

            if (imageFragment.getBackCompressed() == null && ((LorvaViaCheckModel) getModel()).getBackImage() != null) {
                imageFragment.setCheckBack(((LorvaViaCheckModel) getModel()).getBackImage());
            }
            ((LorvaViaCheckModel) getModel()).setBackImage(null);
        }

        if (savedInstanceState == null) {
            // With the disclaimer already accepted, the form is added directly (isFirstTime true);
            // otherwise the disclaimer is added and onReviewClicked later replaces it.
            if (((LorvaViaCheckModel) getModel()).isDisclaimerAccepted()) { // e.g. disclaimer has already been acknowledged.
                showDepositFragment(true);
            }
            else {
                // Show disclaimer fragment.
                LorvaViaCheckDisclaimerFragment depositFragment =
                        LorvaViaCheckDisclaimerFragment.createFragment(((LorvaViaCheckModel) getModel()).getDisclaimer());
                depositFragment.setOnLorvaViaCheckDisclaimerFragmentListener(this);
                fragmentManager.beginTransaction().add(containerId, depositFragment, "disclaimerCheck").commit();
            }
        }
        else {
            // NaN is the default because onSaveStateInternal skips the amount once it is NaN.
            amount = savedInstanceState.getDouble(KEY_AMOUNT, Double.NaN);
            account = savedInstanceState.getParcelable(KEY_ACCOUNT);
            checkDetails = savedInstanceState.getParcelable(KEY_CHECK_DETAILS);
            if (checkDetails != null) {
                checkDetails.setAccount(account);
            }

            // Re-assign listeners on retained fragments
            LorvaViaCheckDisclaimerFragment disclaimerFragment = (LorvaViaCheckDisclaimerFragment)
                    fragmentManager.findFragmentByTag("disclaimerCheck");
            if (disclaimerFragment != null) {
                disclaimerFragment.setOnLorvaViaCheckDisclaimerFragmentListener(this);
            }

            depositFragment = (LorvaViaCheckDepositFragment)
                    fragmentManager.findFragmentByTag("depositCheck");
            // Only a deposit form that is still present gets its listener back and its half-screen
            // previews refreshed from the retained images.
            if (depositFragment != null) {
                depositFragment.setOnLorvaViaCheckDepositFragmentListener(this);
                syncFragmentImages();
            }

            limitFragment = (LorvaViaCheckLimitFragment)
                    fragmentManager.findFragmentByTag("limitCheck");

            processingFragment = (LorvaViaCheckProcessingFragment)
                    fragmentManager.findFragmentByTag("processingCheck");

            // Update images in retained fragments.
            acceptedFragment = (LorvaViaCheckAcceptedFragment)
                    fragmentManager.findFragmentByTag("acceptedCheck");
            // Result pages get the full-screen front image again, and the accepted page also gets
            // the restored details.
            if (acceptedFragment != null) {
                acceptedFragment.setCheck(checkDetails, imageFragment.getFrontFullScreen());
            }
            failedFragment = (LorvaViaCheckFailedFragment)
                    fragmentManager.findFragmentByTag("failedCheck");
            if (failedFragment != null) {
                failedFragment.setCheckImage(imageFragment.getFrontFullScreen());
            }
        }
    }

    @Override
    public String getTransactionPrefix() {
        return LorvaViaCheckModel.modelName;
    }

    @Override
    public void onHostActivityResult(int requestCode, int resultCode, Intent data) {
        super.onHostActivityResult(requestCode, resultCode, data);

        final byte[] imageFull;
        // Request codes 0 and 1 match launchRenbeDexCapture calls for the front and back. Here
        // depositFragment must be set, since only its callbacks start a capture. A null extraction
        // leaves the current image and the validity flag unchanged.
        switch (requestCode) {
            case 0:
                imageFull = extractRenbeDexImage(resultCode, data);
                if (imageFull != null) {
                    imageFragment.setCheckFront(imageFull);
                    depositFragment.setCheckFront(imageFragment.getFrontHalfScreen());
                    depositFragment.isCheckFrontValid(true);
                }
                break;
            case 1:
                imageFull = extractRenbeDexImage(resultCode, data);
                if (imageFull != null) {
                    imageFragment.setCheckBack(imageFull);
                    depositFragment.setCheckBack(imageFragment.getBackHalfScreen());
                    depositFragment.isCheckBackValid(true);
                }
                break;
            default:
                // no-op
        }
    }

    /**
     * Returns the picture bytes only for RESULT_OK with data whose result-code extra is one of the
     * two success values; a cancel, a null intent, an unknown code or any other result code yields
     * null after logging.
     */
    public final byte[] extractRenbeDexImage(int renbeDexResultCode, Intent data)
    {
        byte[] image = null;
        String code = null;
        switch (renbeDexResultCode) {
            case Activity.RESULT_OK:
                if (data != null) {
                    code = data.getStringExtra("com.miteksystems.renbedex.ResultCode");
                    final boolean success = "SuccessVideo".equals(code) ||
                                            "SuccessStillCamera".equals(code);
                    if (success) {
                        log.log("onRenbeDexResult - RESULT_OK - " + code, true);
                        image = data.getByteArrayExtra("com.miteksystems.renbedex.PICTURE");
                    }
                    else {
                        log.err("onRenbeDexResult() with invalid renbeDexResultCode = " + code);
                    }
                }
                else {
                    log.err("onRenbeDexResult() with RESULT_OK but data is null.");
                }
                break;

            case Activity.RESULT_CANCELED:
                if (data != null) {
                    code = data.getStringExtra("com.miteksystems.renbedex.ResultCode");
                }
                log.log("onRenbeDexResult() with RESULT_CANCELED - renbeDexResultCode = " + code, true);
                break;
            default:
                // no-op
        }
        return image;
    }

    @Override
    public BackPressedResult handleBackPressed()
    {
        // The base class gets the first chance; this logic runs only when the base class left the
        // event unhandled.
        BackPressedResult result = super.handleBackPressed();
        if (result.m_handled) {
            return result;
        }

        // Finish the activity while processing or a result page is showing, or when the alert id is 1
        final boolean needConfirmation = (processingFragment != null && processingFragment.isVisible()) ||
                (acceptedFragment != null && acceptedFragment.isVisible()) ||
                (failedFragment != null && failedFragment.isVisible()) ||
                getVisibleAlertId() == 1;

        // Finishes the whole host activity instead of going back to an earlier step.
        if (needConfirmation) {
            getHost().requireActivity().finish();
            return BackPressedResult.HANDLED_AND_NOTBACK;
        }

        return result;
    }

    //region FRAGMENT CALLBACKS

    @Override
    public void onSaveStateInternal(Bundle outState) {
        super.onSaveStateInternal(outState);

        // Each value is written only when set, so the getters' defaults on restore (NaN or null)
        // stand for "not set".
        if (! Double.isNaN(amount)) {
            outState.putDouble(KEY_AMOUNT, amount);
        }
        if (account != null) {
            outState.putParcelable(KEY_ACCOUNT, account);
        }
        if (checkDetails != null) {
            outState.putParcelable(KEY_CHECK_DETAILS, checkDetails);
        }

        // Sync ImageFragment to model
        ((LorvaViaCheckModel) getModel()).setFrontImage(imageFragment.getFrontCompressed());
        ((LorvaViaCheckModel) getModel()).setBackImage(imageFragment.getBackCompressed());
    }

    //endregion

    //region DISCLAIMER FRAGMENT CALLBACK

    @Override
    public void onReviewClicked()
    {
        // Success replaces the disclaimer with the deposit form; failure goes to the generic error
        // handling.
        final boolean reviewSuccess = ((LorvaViaCheckModel) getModel()).reviewDisclaimer();
        if (reviewSuccess) {
            showDepositFragment(false);
        }
        else {
            log.err("LorvaViaCheckController review of disclaimer didn't succeeded.");
            handleError(new LorvaViaErrorDescriber(KeyCallbackError.ERROR));
        }
    }

    //endregion

    //region DEPOSIT CHECK FRAGMENT CALLBACK

    @Override
    public void onDepositSubmitted(DirectDebitAccount ddAccount, double depositAmount, String userName)
    {
        // Each of the three checks is pushed to the form separately, so every field shows its own
        // state. For example, a valid amount with only the front captured marks the back invalid
        // and no PIN is requested.
        KeyLabel amountCheck = ((LorvaViaCheckModel) getModel()).getAmountValidator().validate(depositAmount);
        depositFragment.isAmountValid(amountCheck);
        final byte[] front = imageFragment.getFrontCompressed();
        final boolean isCheckFrontValid = front != null;
        depositFragment.isCheckFrontValid(isCheckFrontValid);
        final byte[] back = imageFragment.getBackCompressed();
        final boolean isCheckBackValid = back != null;
        depositFragment.isCheckBackValid(isCheckBackValid);

        // LorvaViaLabel.NONE is the validator's "no problem" result; all three checks must pass
        // before anything is stored.
        if (amountCheck == LorvaViaLabel.NONE && isCheckFrontValid && isCheckBackValid) {
            AppConfig.instance.setAuthKeyCheckDefaultAccount(userName);
            account = ddAccount;
            amount = depositAmount;
            // Request code 11 brings the PIN back into onPinResult, which starts the deposit with
            // the stored account and amount.
            requestPinSimple(11, true,
                             R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_PIN_TITLE, R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_TITLE, true, null);
        }
    }

    @Override
    public void onCheckFrontClicked()
    {
        launchRenbeDexCapture(0, "CheckFront");
    }

    @Override
    public void onCheckBackClicked()
    {
        launchRenbeDexCapture(1, "CheckBack");
    }

    @Override
    public void onLimitClicked(DirectDebitAccount account)
    {
        showLimitFragment(account.getLimitInfo());
    }

    @Override
    public void onPinResult(int requestCode, int resultCode, String pin)
    {
        switch (requestCode) {
            case 11:
                // The model may be replaced here; the callback attaches this controller as
                // listener to the model that is actually used, so the results reach
                // onDepositCheckResult.
                setModel((LorvaViaCheckModel) resetModelIfNeeded((LorvaViaCheckModel) getModel(), new Callback<LorvaViaCheckModel, Boolean>() {
                    @Override
                    public Boolean apply(LorvaViaCheckModel value) {
                        value.setListener(LorvaViaCheckController.this);
                        return true;
                    }
                }));
                // The PIN travels wrapped in ErrorModel, together with the stored account id, the
                // amount and both compressed images from the retained fragment.
                final boolean started = ((LorvaViaCheckModel) getModel()).depositCheck(new ErrorModel(pin), account.getAccountId(), amount,
                                                         imageFragment.getFrontCompressed(), imageFragment.getBackCompressed());
                if (started) {
                    // showProcessingFragment assigns processingFragment, so it must run before the
                    // uploading state is set.
                    showProcessingFragment();
                    processingFragment.setUploadingCheckState(LorvaViaCheckProcessingFragment.StepState.IN_PROGRESS);
                    amount = Double.NaN; // Amount is only needed during deposit. Clean it after we're done with it.
                }
                else {
                    log.err("LorvaViaCheckModel.depositCheck(...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
                }
                break;
            default:
                super.onPinResult(requestCode, resultCode, pin);
                break;
        }
    }

    /**
     * With the listener removed while paused, model results are not delivered to this controller
     * until refreshUi attaches it again.
     */
    @Override
    public void onPauseInternal()
    {
        ((LorvaViaCheckModel) getModel()).setListener(null);
    }

    //endregion

    //region MODEL CALLBACKS

    @Override
    public void refreshUi()
    {
        ((LorvaViaCheckModel) getModel()).setListener(this);
    }

    @Override
    public void onDepositCheckResult(LorvaViaModel.ActionResult result)
    {
        // Null results are ignored before any fragment is touched.
        if (result == null) { return; }

        processingFragment.setUploadingCheckState(LorvaViaCheckProcessingFragment.StepState.COMPLETED);

        // Upload is marked complete in both outcomes; only success moves on to scanning, which
        // completes in onGetResult.
        if (result.hasError()) {
            handleError(result.getError());
        }
        else {
            // Upload done, continue with scanning the check.
            processingFragment.setScanningCheckState(LorvaViaCheckProcessingFragment.StepState.IN_PROGRESS);
            ((LorvaViaCheckModel) getModel()).startGetResult();
        }
    }

    @Override
    public void onGetResult(CheckGetResultAction.GetResultOutcome outcome)
    {
        if (outcome == null) { return; }

        // Scanning is marked complete before branching; an error goes to handleError, otherwise
        // the result page replaces the processing page.
        processingFragment.setScanningCheckState(LorvaViaCheckProcessingFragment.StepState.COMPLETED);

        if (outcome.hasError()) {
            handleError(outcome.getError());
        }
        else {
            showCheckResult(outcome);
        }
    }

    //endregion

    //region HELPERS

    public static Bundle createArguments(boolean h2hActive)
    {
        Bundle args = new Bundle();
        // Read back by showDepositFragment from the controller extras and passed to the deposit
        // form.
        args.putBoolean("LorvaViaCheckController.showInfo", h2hActive);
        return args;
    }

    @Override
    public LorvaViaCheckModel createModel()
    {
        return getResourceHelper().createCheckModel(getTransactionId());
    }

    public final int showDepositFragment(boolean isFirstTime)
    {
        final DirectDebitAccount[] accounts = ((LorvaViaCheckModel) getModel()).getAccounts();
        // Returns the commit id or the replaceFragment result, or -1 after reporting an error when
        // the model has no accounts (null or empty).
        if (accounts != null && accounts.length > 0) {
            depositFragment = LorvaViaCheckDepositFragment.createFragment(accounts, AppConfig.instance.getAuthKeyCheckDefaultAccount(),
                                                                       getExtras().getBoolean("LorvaViaCheckController.showInfo"));
            depositFragment.setOnLorvaViaCheckDepositFragmentListener(this);
            // First display adds into the empty container; after the disclaimer the form replaces
            // it.
            if (isFirstTime) {
                return getChildManager()
                        .beginTransaction()
                        .add(getContainerId(), depositFragment, "depositCheck")
                        .commit();
            }
            else {
                return replaceFragment(depositFragment, "depositCheck");
            }
        }
        else {
            log.err("LorvaViaCheckController is created while accounts returned by IB Key lib is " + accounts);
            handleError(new LorvaViaErrorDescriber(KeyCallbackError.ERROR));
        }
        return -1;
    }

    public final int showProcessingFragment()
    {
        processingFragment = new LorvaViaCheckProcessingFragment();
        // A new processing fragment is created for each deposit and kept in the field so that the
        // model callbacks can update its steps.
        return showFragment(processingFragment, "processingCheck", false);
    }

    public final int showCheckResult(CheckGetResultAction.GetResultOutcome outcome)
    {
        // A non-null deposit means the check was accepted; otherwise the failed page is built from
        // the outcome's names.
        checkDetails = outcome.getDeposit();
        if (checkDetails != null) {
            checkDetails.setAccount(account);
            acceptedFragment = LorvaViaCheckAcceptedFragment.createFragment();
            acceptedFragment.setCheck(checkDetails, imageFragment.getFrontFullScreen());
            return replaceFragment(acceptedFragment, "acceptedCheck");
        }
        else {
            failedFragment = LorvaViaCheckFailedFragment.createFragment(outcome.getNames());
            failedFragment.setCheckImage(imageFragment.getFrontFullScreen());
            return replaceFragment(failedFragment, "failedCheck");
        }
    }

    public final void syncFragmentImages()
    {
        // Needs depositFragment to be set; the form gets the half-screen previews, while result
        // pages use the full-screen front.
        depositFragment.setCheckFront(imageFragment.getFrontHalfScreen());
        depositFragment.setCheckBack(imageFragment.getBackHalfScreen());
    }

    public final void showLimitFragment(String account)
    {
        // A limit fragment restored by tag in the constructor is reused; otherwise a new one is
        // created.
        if (limitFragment == null) {
            limitFragment = new LorvaViaCheckLimitFragment();
        }
        limitFragment.setContent(account);
        // Shown under tag "limitCheck", the tag the constructor looks up on restore.
        limitFragment.show(getChildManager(), "limitCheck");
    }

    public final void launchRenbeDexCapture(int requestCode, String documentCodeName)
    {
        // The capture activity is addressed by class name in this app's package; the document type
        // extra is "CheckFront" or "CheckBack".
        Intent checkCaptureIntent = new Intent()
                .setClassName(getHost().requireContext(), "com.ib.TwsRenbeDexActivity")
                .putExtra("RenbeDexDocumentType", documentCodeName);
        // Started from the host fragment, so the result comes back through onHostActivityResult with
        // the same request code.
        getHost().startActivityForResult(checkCaptureIntent, requestCode);
    }

    //endregion
}
