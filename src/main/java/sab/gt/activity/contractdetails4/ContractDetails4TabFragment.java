/*
 * Fragment for one contract details tab that adds its section fragments as child fragments into a
 * sections container. The tab descriptor comes from the "tab_key" argument on attach. On create,
 * the tab's section list is computed from the contract data and a local broadcast receiver for
 * bottom sheet height changes is registered; it is unregistered on destroy. A record update does
 * nothing while the record's map keys are unchanged; otherwise it adds, in one transaction, a
 * fragment for every allowed section not yet present. Dialog creation, dialog preparation and back
 * presses go to the child fragments first.
 */
package sab.gt.activity.contractdetails4;

import account.Account;
import account.AccountListener;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.activity.base.ActivityHost;
import app.activity.contractdetails.ContractDetailsState;
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import sab.gt.activity.contractdetails4.config.ContractDetails4TabDescriptor;
import app.compat.AndroidResources;
import app.root.UiHelper;
import app.shared.activity.base.BaseSubscription;
import app.shared.util.ContractUiUtils;

import control.MarketDataChanges;
import control.Record;

import app.contractdetails.section.ContractDetails4Subscription;

import sab.gt.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import sab.gt.app.R;

import text.CoreUtils;

import utils.MarginPair;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.JSONException;

public class ContractDetails4TabFragment extends ContractDetails4BaseFragment<ContractDetails4Subscription> implements AccountListener {
	private List<ContractDetails4SectionDescriptor> m_sections;
	private ContractDetails4TabDescriptor m_tabDescriptor;
	private ViewGroup m_allSectionsContainer;

	private String m_allowedSections;
	private boolean m_sectionUpdated;

	private final BroadcastReceiver m_bottomSheetBroadCastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Height stays null when the intent has no extras. With extras, getInt returns 0 for a
			// missing "heightValue" key, so a null margin and a zero margin are separate cases.
			Integer height = null;
			if (intent != null && intent.getExtras() != null) {
				height = intent.getExtras().getInt("heightValue");
			}
			applyBottomMargin(ContractDetails4TabFragment.this, height);
		}
	};

	@Override
	public ContractDetails4Subscription createSubscriptionImpl(BaseSubscription.SubscriptionKey aKey, ContractDetails4SectionFragLogic aFragLogic, ContractDetailsState aContractState,
			Object... aArgs) {
		// Every tab's subscription is built for the TAB_CONTAINER descriptor, whatever arguments
		// are passed.
		return new ContractDetails4Subscription(aKey, aFragLogic, aContractState, ContractDetails4SectionDescriptor.TAB_CONTAINER);
	}

	/**
	 * Applies the bottom sheet height as bottom margin of the sections container
	 * @param fragment
	 * @param heightValue
	 */
	public static void applyBottomMargin(ContractDetails4TabFragment fragment, Integer heightValue) {
		fragment.updateBottomMargin(heightValue);
	}

	/**
	 * Returns the child fragments found under this tab's section tags that implement ActivityHost,
	 * in section order. The list is empty before sections are computed or when no fragment was
	 * added.
	 */
	private List<ActivityHost> collectSectionFragments() {
		var sections = m_sections;
		var fragmentManager = getChildFragmentManager();
		List<ActivityHost> result = new ArrayList<>();
		if (sections != null) {
			result = sections.stream()
					.map(ContractDetails4SectionDescriptor::fragmentTag)
					.map(fragmentManager::findFragmentByTag)
					.filter(ActivityHost.class::isInstance)
					.map(ActivityHost.class::cast)
					.collect(Collectors.toList());
		}
		return result;
	}

	@Override
	public BaseSubscription.SubscriptionKey createSubscriptionKeyImpl(String aPrefix, BaseSubscription.SubscriptionKey aPostfix, int aEntityIndex) {
		// Appends the tab code to the prefix, so prefix "cd" on a tab with code X becomes "cd_X"
		// and each tab gets its own key. m_tabDescriptor is set in onAttach.
		return super.createSubscriptionKeyImpl(aPrefix + "_" + m_tabDescriptor.code(), aPostfix, aEntityIndex);
	}

	/**
	 * Sets the given height as bottom margin of the sections container.
	 *
	 * @param aData - bottom margin, may be null
	 */
	private void updateBottomMargin(Integer aData) {
		// The container is looked up once and cached until onDestroyViewGuarded clears it. If the
		// lookup yields no ViewGroup, no margin is applied.
		if (m_allSectionsContainer == null) {
			var rawView = findViewById(allSectionsContainerId());
			if (rawView instanceof ViewGroup) {
				m_allSectionsContainer = (ViewGroup) rawView;
			}
		}
		// The height is the only non-null margin value passed. A layout pass is requested only
		// when applyMargins returns true.
		if (m_allSectionsContainer != null && ContractUiUtils.applyMargins(m_allSectionsContainer, new MarginPair(null, null), new MarginPair(null, aData)))
			m_allSectionsContainer.requestLayout();
	}

	@Override
	public void accountSelected(Account aAccount) {
		UiHelper.notifyAccountSelected(getChildFragmentManager(), aAccount);
	}

	public int allSectionsContainerId() {
		return R.id.sections_container;
	}

	public int getLayout() {
		return sab.gt.app.R.layout.contract_details_4_tab;
	}

	@Override
	public String loggerName() {
		return "ContractDetails4TabFragment";
	}

	@Override
	public void onAttach(Context context) {
		// Set before super.onAttach, so the descriptor is in place before the base attach logic
		// runs. requireArguments throws when the fragment has no arguments.
		m_tabDescriptor = ContractDetails4TabDescriptor.valueOf(requireArguments().getString("tab_key"));
		super.onAttach(context);
	}

	@Override
	public boolean onBackPressed() {
		// Back is consumed when any visible child fragment handles it; anyMatch stops at the first
		// one that returns true.
		return ContractDetails4Fragment.findFragments(getChildFragmentManager(), Fragment::isVisible)
				.stream()
				.anyMatch(ContractDetails4Fragment::onBackPressed);
	}

	@Override
	public Dialog onCreateDialog(int aId, Bundle aArgs, Activity aContext) {
		// The first section fragment that returns a non-null dialog wins. The base implementation
		// is asked only when none does.
		return collectSectionFragments().stream()
				.map(fragment -> fragment.onCreateDialog(aId, aArgs, aContext))
				.filter(Objects::nonNull)
				.findFirst()
				.orElseGet(() -> super.onCreateDialog(aId, aArgs, aContext));
	}

	@Override
	public void onCreateGuarded(Bundle aSavedInstanceState) {
		super.onCreateGuarded(aSavedInstanceState);
		// Sections are computed once per creation. Resetting m_sectionUpdated makes the next
		// record update always run the add pass.
		m_sections = m_tabDescriptor.getSections(fragmentLogic().getContractData());
		m_sectionUpdated = false;
		var context = getContext();
		if (context != null) {
			LocalBroadcastManager.getInstance(context).registerReceiver(
					m_bottomSheetBroadCastReceiver,
					new IntentFilter("bottomSheetHeightChanged")
			);
		}
	}

	@Override
	public View onCreateViewGuarded(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
		var content = aInflater.inflate(getLayout(), aContainer, false);
		// Dividers are drawn only between sections; the fixed-height subclass turns them off. The
		// cast throws if the layout's container is not a LinearLayout.
		if (showDividers()) {
			var container = (LinearLayout) content.findViewById(R.id.sections_container);
			var context = content.getContext();
			container.setDividerDrawable(AppCompatResources.getDrawable(context, sab.gt.app.R.drawable.contract_details_4_sections_divider));
			container.setDividerPadding(AndroidResources.getDimensionPixels(R.dimen.contract_details_4_divider_padding));
			container.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		}
		return content;
	}

	@Override
	public void onDestroy() {
		var context = getContext();
		if (context != null)
			LocalBroadcastManager.getInstance(context).unregisterReceiver(m_bottomSheetBroadCastReceiver);
		super.onDestroy();
	}

	@Override
	public void onDestroyViewGuarded() {
		// Drops the cached container so a recreated view is looked up again instead of keeping the
		// destroyed one.
		m_allSectionsContainer = null;
		super.onDestroyViewGuarded();
	}

	@Override
	public boolean onPrepareDialog(int aId, Dialog aDialog, Bundle aArgs) {
		// True if any section fragment prepared the dialog; the base implementation runs only when
		// none did.
		return collectSectionFragments().stream()
				.anyMatch(sectionFragment -> sectionFragment.onPrepareDialog(aId, aDialog, aArgs))
				|| super.onPrepareDialog(aId, aDialog, aArgs);
	}

	@Override
	public void onViewCreatedGuarded(View aSavedInstanceState, Bundle aArgs) throws JSONException {
		super.onViewCreatedGuarded(aSavedInstanceState, aArgs);
		// Applies the current bottom sheet height when the view is created; later changes arrive
		// through the broadcast receiver.
		updateBottomMargin(bottomSheetHeight());
	}

	public boolean showDividers() {
		return true;
	}

	@Override
	public void updateFromRecordUi(Record aRecord, MarketDataChanges aChanges) {
		// The record's map keys act as a signature of what may be shown. After the first pass,
		// updates with equal keys return early, e.g. two updates both with keys "A,B" run the add
		// pass once.
		var allowedSections = aRecord.getMapKeys();
		if (isDestroyed() || (m_sectionUpdated && CoreUtils.stringsEqual(allowedSections, m_allowedSections)))
			return;
		m_sectionUpdated = true;
		m_allowedSections = allowedSections;
		var fragmentManager = getChildFragmentManager();
		var transaction = fragmentManager.beginTransaction();
		var sections = m_sections;
		var tabDescriptor = m_tabDescriptor;
		if (sections != null && tabDescriptor != null) {
			sections.stream()
					.filter(section -> section.sectionAllowed(aRecord, tabDescriptor))
					.forEach(section -> {
						var tag = section.fragmentTag();
						// Sections already present under their tag are left as they are, so
						// repeated passes only add newly allowed sections. Sections that stop
						// being allowed are not removed.
						if (fragmentManager.findFragmentByTag(tag) == null) {
							Fragment fragment = section.createFragment();
							// Integer.MAX_VALUE is used when the counter or carousel index
							// argument is absent.
							fragment.setArguments(
									ContractDetails4SectionDescriptor.prepareFragmentBundle(
											section,
											aRecord,
											fragmentLogic().getContractData(),
											ContractDetails4SectionDescriptor.SectionPosition.MAIN,
											requireArguments().getInt("sab.gt.intent.counter", Integer.MAX_VALUE),
											requireArguments().getInt("sab.gt.activity.contractdetails4.carousel_idx", Integer.MAX_VALUE)
									)
							);
							transaction.add(R.id.sections_container, fragment, tag);
						}
					});
		}
		// An empty transaction is skipped. commitNow runs synchronously, so the added fragments
		// are attached before this method returns.
		if (!transaction.isEmpty())
			transaction.commitNow();
	}
}
