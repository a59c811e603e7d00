/*
 * Shows the referral screen. It inflates a fixed frame, fills its two stubs with the description
 * and action layouts named in its arguments, sets the title, content text and image, shows the
 * buttons allowed by the share bitmask, and reports taps to a FriendReferralListener. The host
 * drives a progress panel through setProgressStatus. The panel state is saved as an enum ordinal,
 * restored in onCreateGuarded before any view exists, and applied when bind runs during view
 * creation. Arguments have to come from createBundle, since the keys are private.
 */
package sab.gt.activity.rating;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.activity.base.BaseFragment;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.login.LanguageManager;

import utils.MessageUtils;

public abstract class FriendReferralFragment extends BaseFragment {

    private static final String TITLE_TEXT         = "FriendReferralFragment.TITLE_TEXT";
    private static final String CONTENT_TEXT       = "FriendReferralFragment.CONTENT_TEXT";
    private static final String CONTENT_IMAGE      = "FriendReferralFragment.CONTENT_IMAGE";
    private static final String DESCRIPTION_LAYOUT = "FriendReferralFragment.DESCRIPTION_LAYOUT";
    private static final String ACTIONS_LAYOUT     = "FriendReferralFragment.ACTIONS_LAYOUT";
    private static final String SHARE_ACTIONS      = "FriendReferralFragment.SHARE_ACTIONS";
    private static final String PROGRESS_STATE     = "FriendReferralFragment.progressState";
    private static final String BOLD_TITLES        = "FriendReferralFragment.BOLD_TITLES";


    /**
     * Single-bit flags, so a set of channels fits in one int. The activity ORs the available ones
     * into a mask and uses a single flag as its pending action.
     */
    public static final int SMS       = 0b00001;
    public static final int EMAIL     = 0b00010;
    public static final int CLIPBOARD = 0b00100;
    public static final int SHARE     = 0b01000;
    /**
     * Considering current share action state is default
     * and referral code must be requested before any action execution
     */
    public static final int INITIAL   = 0b10000;

    /**
     * Set by the activity's registerFragment; while null, button taps are ignored.
     */
    private FriendReferralListener m_listener;
    /**
     * Created with the fragment, so a state restored or set before the view exists is kept and
     * shown later.
     */
    private final ProgressIndicator m_progressIndicator = new ProgressIndicator();

    public interface FriendReferralListener {
        void onShareClicked(int shareActionId);
    }

    /**
     * Keeps the state apart from the views. setState before bind only records the value, and bind
     * then applies it.
     */
    public static class ProgressIndicator {
        public enum State {
            NONE, LOADING, ERROR
        }

        public State state = State.NONE;
        public View rootView;
        public View progressBar;
        public View errorIcon;
        public TextView messageView;

        public State getState() { return state; }

        /**
         * LOADING and ERROR use all three child views without null checks, so the layout bound
         * here must contain them.
         */
        public void bind(View rootView) {
            this.rootView = rootView;
            progressBar = this.rootView.findViewById(R.id.loadingProgressBar);
            errorIcon = this.rootView.findViewById(R.id.errorImageView);
            messageView = this.rootView.findViewById(R.id.messageTextView);
            updateViews();
        }

        /**
         * Setting the same state again does nothing, and views are updated only once bound.
         */
        public void setState(State state) {
            if (this.state != state) {
                this.state = state;
                if (rootView != null) {
                    updateViews();
                }
            }
        }

        /**
         * NONE hides the whole panel and leaves the children alone. LOADING and ERROR each set
         * both children and the message, because they swap which child is visible; any other value
         * falls back to hidden NONE.
         */
        public final void updateViews() {
            switch (state) {
                case LOADING: {
                    rootView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    errorIcon.setVisibility(View.GONE);
                    messageView.setText(R.string.FRIEND_REFERRAL_SHARE_PROGRESS);
                    break;
                }

                case ERROR: {
                    rootView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    errorIcon.setVisibility(View.VISIBLE);
                    messageView.setText(R.string.FRIEND_REFERRAL_SHARE_ERROR);
                    break;
                }

                case NONE: {
                    rootView.setVisibility(View.GONE);
                    break;
                }

                default:
                    MessageUtils.logError("Unknown State was set to ProgressIndicator in \"Refer a Friend\" screen");
                    rootView.setVisibility(View.GONE);
                    state = State.NONE;
                    break;
            }
        }
    }

    /**
     * Packs every display argument under the keys read in onCreateViewGuarded. imageId is always
     * stored, so the launcher-icon fallback there applies only to arguments built some other way.
     */
    static public Bundle createBundle(int shareActions,
                                    int descriptionLayoutId,
                                    int actionsLayoutId,
                                    int imageId,
                                    int titleTextId,
                                    CharSequence contentText,
                                    boolean boldTitles) {
        Bundle bundle = new Bundle();
        bundle.putInt(SHARE_ACTIONS, shareActions);
        bundle.putInt(DESCRIPTION_LAYOUT, descriptionLayoutId);
        bundle.putInt(ACTIONS_LAYOUT, actionsLayoutId);
        bundle.putInt(CONTENT_IMAGE, imageId);
        bundle.putInt(TITLE_TEXT, titleTextId);
        bundle.putCharSequence(CONTENT_TEXT, contentText);
        bundle.putBoolean(BOLD_TITLES, boldTitles);
        return bundle;
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        // No data subscriptions; all updates come from the host activity.
        return BaseSubscription.EMPTY;
    }

    /**
     * Tests one channel's bit in the mask. Example: with mask 0b01110, EMAIL (0b00010) yields
     * 0b00010 > 0, so the label view is shown and clickable; SMS (0b00001) yields 0, so both views
     * are hidden. When the bit is set, the button host is shown and clickable only if showLabel is
     * true.
     */
    final public void initShareAction(View view,
                                      @IdRes int labelView,
                                      @IdRes int buttonHost,
                                      int actionId,
                                      int shareActions,
                                      boolean showLabel) {
        View labelViewObj = view.findViewById(labelView);
        View buttonHostViewObj = view.findViewById(buttonHost);

        if ((shareActions & actionId) > 0) {
            labelViewObj.setVisibility(View.VISIBLE);
            labelViewObj.setOnClickListener((View v) -> onButtonClicked(actionId));
            if (showLabel) {
                buttonHostViewObj.setVisibility(View.VISIBLE);
                buttonHostViewObj.setOnClickListener((View v) -> onButtonClicked(actionId));
            } else {
                buttonHostViewObj.setVisibility(View.GONE);
            }
        } else {
            labelViewObj.setVisibility(View.GONE);
            buttonHostViewObj.setVisibility(View.GONE);
        }
    }


    /**
     * Called during view creation with the argument mask, and with labelVisible from
     * LanguageManager.isEnglishOrUnsupported().
     */
    public abstract void initShareButtons(View view, int shareActions, boolean labelVisible);

    public void onButtonClicked(int id) {
        if (m_listener != null) m_listener.onShareClicked(id);
    }

    @Override
    public void onCreateGuarded(@Nullable Bundle savedInstanceState) {
        // Only the ordinal is saved, so reordering State would change what a saved value restores
        // to.
        if (savedInstanceState != null) {
            ProgressIndicator.State state = ProgressIndicator.State.values()[savedInstanceState.getInt(PROGRESS_STATE)];
            m_progressIndicator.setState(state);
        }
    }

    @Nullable @Override
    public View onCreateViewGuarded(@NonNull LayoutInflater inflater,
                                    @Nullable ViewGroup container,
                                    @Nullable Bundle savedInstanceState) {
        // The stub layouts come from the arguments and are inflated before the lookups below,
        // which search the whole tree including the stub content.
        View root = inflater.inflate(R.layout.friend_referral_fragment, container, false);
        ViewStub descriptionStub = root.findViewById(R.id.descriptionViewStub);
        descriptionStub.setLayoutResource(getArguments().getInt(DESCRIPTION_LAYOUT));
        descriptionStub.inflate();
        ViewStub actionsStub = root.findViewById(R.id.actionsViewStub);
        actionsStub.setLayoutResource(getArguments().getInt(ACTIONS_LAYOUT));
        actionsStub.inflate();

        ImageView contentImage = root.findViewById(R.id.contentImageView);
        // The image view is optional; when present it shows the argument image, or the launcher
        // icon if none was given.
        if (contentImage != null) {
            contentImage.setImageResource(getArguments().getInt(CONTENT_IMAGE, R.mipmap.ic_launcher));
        }

        TextView titleTextView = root.findViewById(R.id.titleTextView);
        titleTextView.setText(getArguments().getInt(TITLE_TEXT));
        TextView contentText = root.findViewById(R.id.contentTextView);
        contentText.setText(getArguments().getCharSequence(CONTENT_TEXT));

        initShareButtons(root, getArguments().getInt(SHARE_ACTIONS), LanguageManager.isEnglishOrUnsupported());

        // Setup progress indicator
        View loadingView = root.findViewById(R.id.progressIndicator);
        // Applies any state restored in onCreateGuarded now that the views exist.
        m_progressIndicator.bind(loadingView);

        // Disclaimer
        TextView disclaimerTextView = root.findViewById(R.id.disclaimerTextView);
        setupDisclaimerTextView(disclaimerTextView);

        // Bold titles also add nav_l top padding to the title and keep its other paddings;
        // shareTextView must then exist in the inflated layouts.
        if (getArguments().getBoolean(BOLD_TITLES)) {
            titleTextView.setTypeface(titleTextView.getTypeface(), Typeface.BOLD);
            titleTextView.setPadding(titleTextView.getPaddingLeft(),
                    getResources().getDimensionPixelSize(R.dimen.nav_l),
                    titleTextView.getPaddingRight(),
                    titleTextView.getTotalPaddingBottom());

            TextView shareTextView = root.findViewById(R.id.shareTextView);
            shareTextView.setTypeface(shareTextView.getTypeface(), Typeface.BOLD);
        }
        return root;
    }

    /**
     * Saves the panel state as an ordinal, which onCreateGuarded reads back.
     */
    @Override
    public void onSaveInstanceGuarded(@NonNull Bundle outState) {
        // Save own state here
        outState.putInt(PROGRESS_STATE, m_progressIndicator.getState().ordinal());
    }

    public void setOnFriendReferralFragmentListenerListener(FriendReferralListener listener) {
        m_listener = listener;
    }

    /**
     * Called by the activity for LOADING, NONE and ERROR; it is safe before the view exists
     * because the indicator only records the state until bound.
     */
    public void setProgressStatus(ProgressIndicator.State state) { m_progressIndicator.setState(state); }

    /**
     * Does nothing here; the activity passes the full link, so a subclass has to override it for
     * the link to appear.
     */
    public void updateReferralLinkInUi(String link) {}

    /**
     * Receives the disclaimer view from the main layout during view creation.
     */
    public abstract void setupDisclaimerTextView(TextView well);
}
