package extras;

import android.view.View;

import sab.gt.app.R;

/**
 * The extras panel of a contract screen: the actions row (option chain, web option chain,
 * futures spreads) and the option exercise button, each running the matching action of the
 * screen ({@link ExtraLogicCallback}). The screen says which actions its contract has.
 */
public class ExtraLogic {
    private final View panel;
    private final View actions;
    private final View optionsButton;
    private final View webOptionsButton;
    private final View futuresButton;
    private final View exerciseButton;

    public ExtraLogic(View contentView, ExtraLogicCallback callback) {
        panel = contentView.findViewById(R.id.cd_extras_panel);
        actions = contentView.findViewById(R.id.cd_extras_actions);
        optionsButton = contentView.findViewById(R.id.cd_extras_option_chain);
        webOptionsButton = contentView.findViewById(R.id.cd_extras_web_option_chain);
        futuresButton = contentView.findViewById(R.id.cd_extras_futures_spreads);
        exerciseButton = contentView.findViewById(R.id.cd_extras_exercise);
        onClick(optionsButton, callback::openOptionsChainScreen);
        onClick(webOptionsButton, callback::openWebAppOptionsChainScreen);
        onClick(futuresButton, callback::openCalteLorScreen);
        onClick(exerciseButton, callback::exerciseOption);
    }

    private static void onClick(View view, Runnable action) {
        if (view != null) {
            view.setOnClickListener(v -> action.run());
        }
    }

    private static void show(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows or hides the actions row. */
    public void showActions(boolean visible) {
        show(actions, visible);
    }

    /** Whether the contract has futures (the futures spreads action). */
    public void setFuturesState(boolean available) {
        show(futuresButton, available);
    }

    /** Whether the contract has options (the two option chain actions). */
    public void setOptionsState(boolean available) {
        show(optionsButton, available);
        show(webOptionsButton, available);
    }

    public void showExerciseButton(boolean visible) {
        show(exerciseButton, visible);
    }

    /** For contracts without extras: the whole panel goes. */
    public void hideExtras() {
        show(panel, false);
    }
}
