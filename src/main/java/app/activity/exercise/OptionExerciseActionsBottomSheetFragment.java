/*
 * Shows a bottom sheet of actions for one position in the option-exercise portfolio.
 * showOptionExerciseActionSheet puts the contract into the fragment arguments. It shows the sheet
 * only when no fragment with the sheet's tag is already attached. onCreateViewGuarded reads the
 * contract back, finds the matching position, registers a portfolio listener and builds the
 * buttons from that position. Every button calls the same OrderActions helper and then dismisses
 * the sheet. The listener closes the sheet when the position disappears or reaches zero, and
 * onDestroy unregisters it.
 */
package app.activity.exercise;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.contract2.SecType;

import app.contract.state.ContractSelectedParcelable;

import control.Control;

import text.CoreUtils;

import portfolio.Position;
import portfolio.PositionUtils;

import app.activity.base.ActivityHost;
import app.activity.base.BaseActivity;
import app.activity.base.FragmentDelegate;
import app.activity.contractdetails2.OrderActions;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.ui.TwsBottomSheetDialogFragment;
import app.shared.util.BaseUIUtil;
import app.shared.util.ContractUiUtils;

import zalbevio.PortfolioListener;
import zalbevio.PortfolioListenerAdapter;
import zalbevio.ZalbeVio;
import zalbevio.ZalbeVioType;

import utils.MessageUtils;

public class OptionExerciseActionsBottomSheetFragment extends TwsBottomSheetDialogFragment implements ActivityHost {
   /**
    * The same tag is used to show the sheet and to detect one already shown, so a second request
    * while the sheet is attached is ignored.
    */
   public static final String OPTION_EXERCISE_ACTIONS_BOTTOM_SHEET_TAG = "optionExerciseActionsBottomSheet";

    private ViewGroup m_content;

    private TextView m_contractDescription;
    private Button m_exerciseOptionsButton;
    private Button m_rollPositionButton;
    private Button m_closePositionButton;
    private Button m_openContractDetailsButton;
    private LinearLayout m_buttonContainer;

    private ContractSelectedParcelable m_contractData;
    private OrderActions m_orderActionsHelper;

    /**
     * Listens to the option-exercise portfolio; it is registered in onCreateViewGuarded only once
     * a position has been found, and removed in onDestroy.
     */
    private final PortfolioListener m_portfolioListener = new PortfolioListenerAdapter() {
        @Override
        public void onPositionRemoved(ZalbeVio p, int index) {
            // With no contract loaded there is no position to look up, so the event is ignored.
            if (m_contractData == null) return;

            // Looks the position up again instead of using the removed record at index, so the
            // removal of any other position leaves the sheet open.
            Position pos = PositionUtils.findPosition(m_contractData, ZalbeVioType.OPTION_EXERCISE);

            // Closes when the position is gone or its quantity string is exactly "0"; for example
            // "5" or "-1" keep the sheet open. dismissAllowingStateLoss lets this run even after
            // the host has saved its state.
            if (pos == null || CoreUtils.stringsEqual("0", pos.getPosition())) {
                dismissAllowingStateLoss();
            }
        }
    };

    public static ContractSelectedParcelable getContractData(OptionExerciseActionsBottomSheetFragment fragment) {
        return fragment.m_contractData;
    }

    public static void showOptionExerciseActionSheet(@NonNull FragmentManager fm,
            @NonNull ContractSelectedParcelable contractData) {

        Bundle args = new Bundle();
        // The contract travels in the fragment arguments, and onCreateViewGuarded rebuilds it from
        // requireArguments().
        args.putParcelable("sab.gt.contractdetails.data", contractData);

        // Checks for an existing sheet first, so repeated taps produce only one sheet.
        if (fm.findFragmentByTag(
            OPTION_EXERCISE_ACTIONS_BOTTOM_SHEET_TAG
            ) == null
        ) {
            newInstance(args).show(fm, OPTION_EXERCISE_ACTIONS_BOTTOM_SHEET_TAG);
        }
    }

    private static OptionExerciseActionsBottomSheetFragment newInstance(Bundle args) {
        OptionExerciseActionsBottomSheetFragment instance = new OptionExerciseActionsBottomSheetFragment();
        instance.setArguments(args);
        return instance;
    }

    @Nullable
    @Override
    public Fragment getFragment() {
        return this;
    }

    /**
     * The sheet has no subscription of its own; the key and both subscription getters return the
     * shared defaults.
     */
    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {return BaseSubscription.SubscriptionKey.DEFAULT;}

    public BaseSubscription locateSubscription() {return BaseSubscription.DEFAULT;}

    /**
     * Casts the host activity to BaseActivity, the type the OrderActions constructor receives.
     */
    private BaseActivity activity() {return (BaseActivity) getActivity();}

    @Override
    public Activity getActivityIfSafe() {return FragmentDelegate.getSafeActivity(this);}

    @Override
    public BaseSubscription getSubscription() {return BaseSubscription.DEFAULT;}

    @NonNull
    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the parent; the dialog attaches the returned view.
        m_content = (ViewGroup) inflater.inflate(R.layout.option_exercise_actions_bottom_sheet, parent, false);

        m_contractData = ContractSelectedParcelable.fromBundleNonNull(
                requireArguments()
        );

        Position pos = PositionUtils.findPosition(m_contractData, ZalbeVioType.OPTION_EXERCISE);

        // Without a position the sheet dismisses itself and returns the bare layout. It never
        // registers the listener, creates m_orderActionsHelper or builds buttons, so the
        // description and buttons stay unset.
        if (pos == null) {
            MessageUtils.logError("Cannot open bottom sheet since could not find position in Portfolio. Contract: " + m_contractData);
            dismiss();
            //No position in portfolio, return empty view.
            return m_content;
        }

        // Registered only on the success path; onDestroy removes it on either path.
        Control.getInstance().getPortfolioByType(ZalbeVioType.OPTION_EXERCISE)
                .addListener(m_portfolioListener);

        // The roll, exercise and close buttons all share this helper, so it must exist before
        // initButtons runs.
        m_orderActionsHelper = new OrderActions(activity(), m_contractData, pos, ZalbeVioType.OPTION_EXERCISE);

        initContractDescription(m_contractData);
        initButtons(inflater, m_contractData, pos);

        return m_content;
    }

    private Button inflateButton(LayoutInflater inflater, int labelRes) {
        // Inflated with no parent; the container supplies layout params when addView runs.
        Button btn = (Button)inflater.inflate(R.layout.center_aligned_button, null);
        btn.setText(labelRes);
        return btn;
    }

    /**
     * Buttons are added in order: details, roll, exercise, close. Details and close always appear;
     * roll and exercise appear only when their checks pass.
     */
    private void initButtons(LayoutInflater inflater, ContractSelectedParcelable contractData, Position pos) {
        m_buttonContainer = m_content.findViewById(R.id.buttonContainer);

        // Red theme color, applied below to the close button only.
        int negativeButtonThemeColor = BaseUIUtil.getThemeColor(m_content.getContext(), R.attr.common_red_100);

        // -- Open contract details button
        m_openContractDetailsButton = inflateButton(inflater, R.string.QUOTE_DETAILS_CAPITAL);
        m_openContractDetailsButton.setOnClickListener(view -> {
            ContractUiUtils.openContractDetails(this.getActivity(), pos);
            dismiss();
        });
        m_buttonContainer.addView(m_openContractDetailsButton);
        // -- end (Open contract details)

        // -- Roll position button
        m_rollPositionButton = inflateButton(inflater, R.string.ROLL_POSITION);
        m_rollPositionButton.setOnClickListener(view -> {
            m_orderActionsHelper.openOptionsCombo();
            dismiss();
        });

        // Roll needs an options or futures-options security type, roll permission from the cache
        // manager, and a non-null display name from the helper. Otherwise the button is built with
        // its listener but never added.
        if (SecType.isOptionsOrFop(SecType.fromCode(contractData.getSecType()))
                && Control.getInstance().getCacheManager().rollPositionAllowed()
                && m_orderActionsHelper.getDisplayName() != null
        ) {
            m_buttonContainer.addView(m_rollPositionButton);
        }
        // -- end (Roll position)

        // -- Exercise option button
        m_exerciseOptionsButton = inflateButton(inflater, R.string.EXERCISE_OPTION);
        m_exerciseOptionsButton.setOnClickListener(view -> {
            m_orderActionsHelper.showDetails();
            dismiss();
        });
        // Exercise needs a record on the position and PositionUtils.isExerciseAvailable to accept
        // it.
        if (pos.getRecord() != null && PositionUtils.isExerciseAvailable(pos.getRecord())) {
            m_buttonContainer.addView(m_exerciseOptionsButton);
        }
        // -- end (Exercise option button)

        // Close position button
        m_closePositionButton = inflateButton(inflater, R.string.CLOSE_POSITION_);
        m_closePositionButton.setOnClickListener(view -> {
            m_orderActionsHelper.createClosePosition();
            dismiss();
        });
        m_closePositionButton.setTextColor(negativeButtonThemeColor);
        m_buttonContainer.addView(m_closePositionButton);
        // -- end (Close position)
    }

    private void initContractDescription(ContractSelectedParcelable contractData) {
        m_contractDescription = m_content.findViewById(R.id.oea_contract_description);
        m_contractDescription.setText(contractData.getQuote().getDescription());
    }

    @Override
    public boolean onPrepareDialog(int dialogId, @NonNull Dialog dialog, @Nullable Bundle args) {return false;}


    @Override
    public View findViewById(int id) {
        // Resolves ids within the sheet's own content. Before the content is inflated, it logs an
        // error with a stack trace and returns null.
        if (m_content != null) {
            return m_content.findViewById(id);
        }

        MessageUtils.logErrorWithCause("Can not find view by id, " + "m_content==null on " + this, new Exception("TRACE"));
        return null;
    }

    @Override
    public void onDestroy() {
        // Runs whether or not the listener was added, and skips removal when no portfolio of this
        // type exists.
        ZalbeVio portfolio = Control.getInstance().getPortfolioByType(ZalbeVioType.OPTION_EXERCISE);
        if (portfolio != null) {
            portfolio.removeListener(m_portfolioListener);
        }

        super.onDestroy();

    }
}
