/*
 * Shows the option exercise positions list with a filter pill, a column chooser button and, when
 * standalone, an account selector. A flush runnable is registered on the adapter on resume and
 * removed on pause. After each flush it reads the table model's list state and switches between
 * the progress bar, the list and an empty-state message worded for the current filter. The filter
 * view model is created in onCreateGuarded, and onViewCreatedGuarded relies on it to observe
 * filter changes, update the filter label and resubscribe when an apply event is pending. Tapping
 * a position opens the exercise action sheet.
 */
package app.activity.exercise;

import amc.table.ListState;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import org.json.JSONException;

import control.Control;

import sab.gt.activity.columnchooser.WebAppColumnsChooserActivity;
import sab.gt.activity.main.RootContainerActivity;
import app.activity.portfolio.BaseOptionsListFragment;
import app.activity.portfolio.PortfolioContainerFragment;
import app.activity.portfolio.BasePortfolioSubscription;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.ui.component.AccountChoicerHolder;
import app.shared.ui.table.BaseFixedColumnTableRowAdapter;
import app.shared.ui.table.RecyclerTableAdapter;
import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.ColumnLayout;
import app.shared.ui.table.OneWayScrollPaceableRecyclerView;
import app.shared.util.BaseUIUtil;
import app.compat.AndroidResources;
import app.contract.state.ContractSelectedParcelable;
import portfolio.Position;

public class OptionExerciseListFragment extends BaseOptionsListFragment<OptionExerciseListSubscription>
		implements RootContainerActivity.RootFragment
{
	private OneWayScrollPaceableRecyclerView m_recyclerView;
	/**
	 * Created at most once, and only when the fragment is not hosted inside
	 * PortfolioContainerFragment; it is paused and resumed with the fragment.
	 */
	protected AccountChoicerHolder m_accountChooser;
	private ViewGroup m_emptyStateContainer;
	private TextView m_tvEmptyState;
	private ViewGroup m_progressBarContainer;
	private OptionExerciseFilterViewModel m_filterViewModel;
	/**
	 * The adapter is cast to RecyclerTableAdapter, and its root is cast to the option exercise
	 * model. A state other than LOADING, LOADED or EMPTY leaves every view's visibility unchanged.
	 */
	private final Runnable extraListener = () ->
	{
		OptionExerciseListTableModel model = (OptionExerciseListTableModel) ((RecyclerTableAdapter) adapter()).getRoot();
		if (model != null)
		{
			ListState state = model.getState();
			if (state == ListState.LOADING)
			{
				BaseUIUtil.setVisibleOrGone(m_emptyStateContainer, false);
				BaseUIUtil.setVisibleOrGone(m_recyclerView, false);
				BaseUIUtil.setVisibleOrGone(m_progressBarContainer, true);
			}
			if (state == ListState.LOADED)
			{
				// list is loaded
				BaseUIUtil.setVisibleOrGone(m_emptyStateContainer, false);
				BaseUIUtil.setVisibleOrGone(m_recyclerView, true);
				BaseUIUtil.setVisibleOrGone(m_progressBarContainer, false);
			}
			if (state == ListState.EMPTY)
			{
				// no options in list for selected filter
				BaseUIUtil.setVisibleOrGone(m_progressBarContainer, false);
				BaseUIUtil.setVisibleOrGone(m_emptyStateContainer, true);
				BaseUIUtil.setVisibleOrGone(m_recyclerView, false);
				final String text;
				// A null filter state, an unknown filter, or missing user storage all leave the
				// empty-state text blank.
				OptionExerciseFilterState filterState = m_filterViewModel.currentState();
				if (filterState != null)
				{
					switch (filterState.getSelectedOptionFilter())
					{
						case STRATEGY:
						case LONG_AND_SHORT:
						{
							text = AndroidResources.getString(R.string.OPTIONS_LIST_EMPTY_TEXT_GENERAL);
							break;
						}
						case UPCOMING_EXP_AND_DIV:
						{
							text = AndroidResources.getString(R.string.OPTIONS_LIST_EMPTY_TEXT_UPCOMING_EXP_DIV);
							break;
						}
						case EXP_IN_DAYS:
						{
							final PersistentSettingsApi settingsApi = UserPersistentStorage.getInstance();
							if (settingsApi != null)
							{
								// For example, a stored value of 7 days fills the
								// days-till-expiration string with 7.
								text = AndroidResources.getFormattedString(
										R.string.OPTIONS_LIST_EMPTY_TEXT_DAYS_TILL_EXP,
										settingsApi.getOptionExerciseExpiringInDays());
							}
							else
							{
								text = "";
							}
							break;
						}
						default:
						{
							text = "";
							break;
						}
					}
				}
				else
				{
					text = "";
				}
				m_tvEmptyState.setText(text);
			}
		}
	};

	@Override
	public OptionExerciseListSubscription createSubscription(BaseSubscription.SubscriptionKey activityId, Object... args)
	{
		// The model is passed as null, and any extra args are ignored.
		return new OptionExerciseListSubscription(null, activityId);
	}

	private void setAccountChooser()
	{
		// The chooser is added only when both a context and the container view exist. Otherwise
		// the field stays null, and a later call can try again.
		ViewGroup container = (ViewGroup) findViewById(R.id.account_selector_container);

		if (m_accountChooser == null)
		{
			Context context = getContext();
			if (context != null && container != null)
			{
				m_accountChooser = AccountChoicerHolder.createDefaultHolder(context);
				m_accountChooser.requestUpdate(false);
				m_accountChooser.addTo(container);
			}
		}
	}

	@Override
	public ColumnLayout getColumnLayout()
	{
		return BaseLayoutManager.getOptionExpirationLayout();
	}

	@Override
	public String getTitle()
	{
		// When option roll is enabled, a combined exercise-and-roll title is used instead of the
		// plain exercise title.
		return AndroidResources.getString(Control.getInstance().getCacheManager().isOptionRollEnabled() ?
				R.string.OPTION_EXERCISE_ROLL :
				R.string.OPTION_EXERCISE);
	}

	@Override
	public String loggerName()
	{
		return "OptionExerciseListFragment";
	}

	@Override
	public void onCreateGuarded(Bundle savedInstanceState)
	{
		super.onCreateGuarded(savedInstanceState);
		FragmentActivity activity = getActivity();
		if (activity != null)
		{
			// If there is no activity here, the field stays null, and the observer setup in
			// onViewCreatedGuarded depends on it.
			m_filterViewModel = new ViewModelProvider(this).get(OptionExerciseFilterViewModel.class);
		}
	}

	@Override
	public void onPauseGuarded()
	{
		if (m_accountChooser != null)
		{
			m_accountChooser.onPause();
		}
		// The listener is removed here and added back in onResumeGuarded, so it runs only while
		// the fragment is resumed and is never registered twice.
		super.onPauseGuarded();
		((BaseFixedColumnTableRowAdapter) adapter()).removeFlushRunnable(extraListener);
	}

	@Override
	public void onPositionClickAction(Position row)
	{
		// The action sheet receives the position converted to a parcelable contract selection.
		OptionExerciseActionsBottomSheetFragment
				.showOptionExerciseActionSheet(getChildFragmentManager(),
						ContractSelectedParcelable.fromPortfolioItem(row));
	}

	@Override
	public void onResumeGuarded()
	{
		if (m_accountChooser != null)
		{
			m_accountChooser.onResume();
		}
		super.onResumeGuarded();
		((BaseFixedColumnTableRowAdapter) adapter()).addFlushRunnable(extraListener);
	}

	@Override
	public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException
	{
		super.onViewCreatedGuarded(view, savedInstanceState);
		// account selector must be present only if fragment has no holder
		if (!(getParentFragment() instanceof PortfolioContainerFragment))
		{
			setAccountChooser();
		}
		m_recyclerView = view.findViewById(R.id.option_exercise_list);
		m_emptyStateContainer = view.findViewById(R.id.emptyStateContainer);
		m_tvEmptyState = view.findViewById(R.id.tvEmptyState);
		m_progressBarContainer = view.findViewById(R.id.progressBarContainer);
		final TextView currentFilterView = view.findViewById(R.id.tvCurrentFilter);

		// The observer is bound to the view lifecycle, so it stops when the view is destroyed and
		// starts again with the next view.
		m_filterViewModel.observeState(getViewLifecycleOwner(), filterState ->
		{
			// There is no default branch, so any other filter value leaves the label unchanged.
			// EXP_IN_DAYS also leaves it unchanged when user storage is missing.
			switch (filterState.getSelectedOptionFilter())
			{
				case STRATEGY:
				{
					currentFilterView.setText(AndroidResources.getString(R.string.GROUPED_BY_STRATEGY));
					break;
				}
				case LONG_AND_SHORT:
				{
					currentFilterView.setText(AndroidResources.getString(R.string.LONG_AND_SHORT_POSITIONS));
					break;
				}
				case UPCOMING_EXP_AND_DIV:
				{
					currentFilterView.setText(AndroidResources.getString(R.string.UPCOMING_EXP_AND_DIV));
					break;
				}
				case EXP_IN_DAYS:
				{
					final PersistentSettingsApi settingsApi = UserPersistentStorage.getInstance();
					if (settingsApi != null)
					{
						// The label uses the stored day count, for example 30 gives the
						// expiring-in-30-days text.
						currentFilterView.setText(AndroidResources.getFormattedString(R.string.EXPIRING_IN_X_DAYS, settingsApi.getOptionExerciseExpiringInDays()));
					}
					break;
				}
			}
			// Only a pending apply event triggers a resubscribe; clearApplyFilterEvent clears it so redelivery of
			// the same state does not resubscribe again.
			if (filterState.getApplyOptionFilterEvent() != null)
			{
				// The subscription is re-requested so the query's flags pick up the newly saved
				// filter.
				BasePortfolioSubscription subscription = getSubscription();
				if (subscription != null)
				{
					subscription.resubscribe();
				}
				else
				{
					logger().err(".m_filterSpinner.setOnItemSelectedListener can't resubscribe. Subscription was not found");
				}
				m_filterViewModel.clearApplyFilterEvent();
			}
		});
		view.<ViewGroup>findViewById(R.id.optionFilterPill)
				.setOnClickListener(v ->
				{
					FragmentActivity activity = getActivity();
					if (activity != null)
					{
						final FragmentManager fm = getChildFragmentManager();
						// The tag lookup keeps a quick second tap from stacking a second filter
						// sheet on top of the first.
						if (fm.findFragmentByTag("OptionExerciseFilterBottomSheetDialogFragment") == null)
						{
							OptionExerciseFilterBottomSheetDialogFragment.Companion.create()
									.show(fm, "OptionExerciseFilterBottomSheetDialogFragment");
						}
					}
				});
		view.<ImageButton>findViewById(R.id.manageColoumsImageButton)
				.setOnClickListener(v ->
				{
					FragmentActivity activity = getActivity();
					if (activity != null)
					{
						// The chooser is launched for a result with this fragment's option
						// expiration layout.
						WebAppColumnsChooserActivity.startActivityForResult(activity, getColumnLayout());
					}
				});
	}
}
