/*
 * Shows one partition of a portfolio in a read-only fixed-column table, taking the partition id
 * and IA model id from the fragment arguments. The fragment builds a ReadOnlyPartitionAdapter,
 * which asks the inner ReadOnlyPartitionTableModel to create its delegate. That delegate is kept
 * in m_logic and is handed the fragment's subscription once the view exists. The subscription
 * holds the partition data and the expanded flag that the row holders read on bind, and toggling
 * that flag refreshes the whole table model. Partition logos load through a shared loader whose
 * completion listener redraws the entire adapter. The listener is added during view setup and
 * removed on destroy.
 */
package sab.gt.activity.partitions;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import org.json.JSONException;

import cymerex.ui.CymeRexTableModel;
import cymerex.ui.SubsectionViewHolder;

import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.partitions.CymeRexRowType;
import app.shared.ui.table.BaseFixedColumnTableRowAdapter;
import app.shared.util.BaseUIUtil;
import app.root.UiHelper;
import app.ia.IAPartitionFragmentSubscription;
import app.ia.IaPortfolioSubscription;
import app.ia.IAPortfolioUtils;
import app.logo.IAPartitionLogoLoader;
import app.logo.PartitionDataCache.PartitionData;
import app.partitioned.CymeRexLogic;
import app.partitioned.CymeRexRow;
import app.tablemodel.ListItem;
import text.CoreUtils;
import ixrivik.IxriVik;

public class ReadOnlyPartitionFragment extends BaseCymeRexFragment<IAPartitionFragmentSubscription>
{
	/**
	 * Delegate created by the table model for this partition
	 */
	private IaPortfolioSubscription m_logic;

	/**
	 * Read in onCreateGuarded. PartitionRowHolder.bindRow shows only rows whose partition id
	 * equals it, and the table model passes it to each delegate it creates.
	 */
	private String m_partitionId;

	/**
	 * Kept in a field so the same listener instance can be removed in onDestroyGuarded. Every
	 * finished logo download rebinds all rows, whichever URL completed.
	 */
	private final IxriVik.LoaderListener m_iconDownloadCallback = (fileUrl, filePath) -> {
		adapter().notifyDataSetChanged();
	};

	@Override
	public boolean addDividerItemDecoration()
	{
		return true;
	}

	@Override
	public BasePortfolioTableAdapter createCymeRexAdapter(CymeRexTableModel cymeRexTableModel)
	{
		// The fragment is passed twice: once as the enclosing instance for the inner base adapter
		// and once as the base fragment argument.
		return new ReadOnlyPartitionAdapter(this, this, cymeRexTableModel);
	}

	@Override
	public String fxConvFAQTag()
	{
		return null;
	}

	@Override
	public int layoutResId()
	{
		return R.layout.impact_ia_partition;
	}

	@Override
	public void onCreateGuarded(Bundle savedInstanceState)
	{
		super.onCreateGuarded(savedInstanceState);

		// getArguments() must be non-null here or this call throws; a missing key leaves
		// m_partitionId null.
		m_partitionId = getArguments().getString("sab.gt.pportfolio.partition.id");
	}

	@Override
	public void onDestroyGuarded()
	{
		super.onDestroyGuarded();

		// Pairs with addListener in onViewCreatedGuarded; once removed, finished downloads no
		// longer notify this fragment's adapter.
		IAPartitionLogoLoader.INSTANCE.removeListener(m_iconDownloadCallback);
	}

	@Override
	public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException
	{
		super.onViewCreatedGuarded(view, savedInstanceState);

		// Disable app bar dragging and drop its outline
		AppBarLayout appBarLayout = view.findViewById(R.id.appBarLayout);
		if (appBarLayout != null)
		{
			UiHelper.disableAppBarDrag(appBarLayout);
			appBarLayout.setOutlineProvider(null);
		}
		else
		{
			logger().err(".onViewCreatedGuarded appBarLayout was not found");
		}

		getRecyclerView().allowHorizontalScroll(false);

		IAPartitionFragmentSubscription subscription = getSubscription();
		// m_logic is set only when the table model creates its delegate, so it may still be null
		// here; in that case no delegate receives the subscription from this method.
		IaPortfolioSubscription logic = m_logic;
		if (logic != null)
		{
			logic.setPartition(subscription);
		}

		// Without a model id, no logo listener is registered and partition data is neither
		// supplied nor requested here.
		String modelId = getArguments().getString("impact.partition.ia.model.id");

		if (CoreUtils.isNotEmpty(modelId))
		{
			IAPartitionLogoLoader.INSTANCE.addListener(m_iconDownloadCallback);

			// Use the partition data passed in the arguments when present, otherwise request it
			String partitionData = getArguments().getString("impact.partition.ia.data");
			if (CoreUtils.isNotEmpty(partitionData))
			{
				subscription.setPartitionInfo(modelId, PartitionData.parse(partitionData));
			}
			else
			{
				subscription.requestPartition(getContext(), modelId);
			}
		}
	}

	@Override
	public IAPartitionFragmentSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... objects)
	{
		// The first extra argument must be a CymeRexTableModel, otherwise the cast
		// fails.
		return new IAPartitionFragmentSubscription((CymeRexTableModel) objects[0], subscriptionKey);
	}

	@Override
	public boolean useStaticSubscriptionKey()
	{
		return false;
	}

	public int subsectionRowLayout()
	{
		// Layout that ReadOnlyPartitionAdapter.onCreateViewHolder inflates for view type 10.
		return R.layout.partition_portfolio_ro_partition_row;
	}

	public void updateUI()
	{
		// adapter() can return null, for example before the table is set up, and then the refresh
		// is skipped.
		RecyclerView.Adapter adapter = adapter();

		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Table model whose delegate factory records the created IaPortfolioSubscription in the
	 * enclosing fragment, so that onViewCreatedGuarded can attach the subscription to it.
	 */
	public class ReadOnlyPartitionTableModel extends CymeRexTableModel
	{

		public ReadOnlyPartitionTableModel(CymeRexAdapter adapter, int flags)
		{
			super(adapter, flags, 0);
		}

		@Override
		public String getModelName()
		{
			return "CymeRexTableModel";
		}

		@Override
		public CymeRexLogic createDelegate(int portfolioId, int rebalanceId)
		{
			// Each call replaces m_logic, so only the most recently created delegate is reachable
			// for setPartition.
			m_logic = new IaPortfolioSubscription(this, portfolioId, rebalanceId, m_partitionId);

			return m_logic;
		}
	}

	/**
	 * Wraps a base row holder for view types 3 and 4. While the subscription is expanded it gives
	 * the row zero height, so item rows take space only when the flag is off.
	 */
	public class ReadOnlyItemHolder extends BaseFixedColumnTableRowAdapter.RowHolder
	{
		public ReadOnlyItemHolder(BasePortfolioTableAdapter adapter, BaseFixedColumnTableRowAdapter.RowHolder rowHolder)
		{
			// The adapter is the enclosing instance that the inner RowHolder superclass requires.
			adapter.super(rowHolder);
		}

		@Override
		public void bind(ListItem listItem, int position)
		{
			super.bind(listItem, position);

			int height = getSubscription().isExpanded() ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
			// A fresh LayoutParams replaces any the parent set, with width always matching the
			// parent. A height of 0 hides the row without removing it from the adapter.
			itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		}
	}

	/**
	 * Base holder for the partition summary row. It looks up its field views once in the
	 * constructor and fills them in bindTint from the row data and the subscription's partition
	 * data. It toggles the expanded state when the positions button is tapped.
	 */
	public abstract class PartitionRowHolder extends SubsectionViewHolder
	{
		/**
		 * Set by bindTint; onManageInvestmentClick reads its conid, so the row must be bound
		 * before that click is handled.
		 */
		public CymeRexRow.SubsectionRow rowData;
		public ImageView logoView;
		public final View lastRebalanceContainer;
		public final TextView lastRebalanceValue;
		public final View dpnlContainer;
		public final View mvContainer;
		public final View upnlContainer;
		public final TextView upnlValue;
		public final View upnlPctContainer;
		public final TextView upnlPctValue;
		public final View numberOfPositionsContainer;
		public final TextView numberOfPositionsValue;
		public final View managedByContainer;
		public final TextView managedByValue;
		public final View managementFeeContainer;
		public final TextView managementFeeValue;
		public final View riskScoreContainer;
		public final TextView riskScoreValue;
		public final View fixedHeaderContainer;
		public final View scrollableHeaderContainer;

		/**
		 * Adapter position recorded by updateCell; ReadOnlyRowViewHolder uses it to redraw this
		 * row after a toggle.
		 */
		public int rowIndex;

		public final Button manageInvestmentButton;

		public final Button loadPositionsButton;

		public final View contactAdvisorView;

		public PartitionRowHolder(@NonNull View itemView)
		{
			super(itemView);

			// Views come from rowView, which SubsectionViewHolder provides. Both buttons must
			// exist in the layout, because listeners are attached to them at once.
			logoView = rowView.findViewById(R.id.partition_logo);

			lastRebalanceContainer = rowView.findViewById(R.id.last_rebalance_container);
			lastRebalanceValue = rowView.findViewById(R.id.last_rebalance_value);

			dpnlContainer = rowView.findViewById(R.id.dpnl_container);

			mvContainer = rowView.findViewById(R.id.mv_container);

			upnlContainer = rowView.findViewById(R.id.upnl_container);
			upnlValue = rowView.findViewById(R.id.upnl_value);

			upnlPctContainer = rowView.findViewById(R.id.upnl_pct_container);
			upnlPctValue = rowView.findViewById(R.id.upnl_pct_value);

			numberOfPositionsContainer = rowView.findViewById(R.id.number_of_positions_container);
			numberOfPositionsValue = rowView.findViewById(R.id.number_of_positions_value);

			managedByContainer = rowView.findViewById(R.id.managed_by_container);
			managedByValue = rowView.findViewById(R.id.managed_by_value);

			managementFeeContainer = rowView.findViewById(R.id.management_fee_container);
			managementFeeValue = rowView.findViewById(R.id.management_fee_value);

			riskScoreContainer = rowView.findViewById(R.id.risk_score_container);
			riskScoreValue = rowView.findViewById(R.id.risk_score_value);

			manageInvestmentButton = rowView.findViewById(R.id.manage_investment);

			manageInvestmentButton.setOnClickListener(this::onManageInvestmentClick);

			contactAdvisorView = rowView.findViewById(R.id.contact_advisor);

			loadPositionsButton = rowView.findViewById(R.id.load_positions);
			loadPositionsButton.setOnClickListener(this::onLoadPositionsClick);

			scrollableHeaderContainer = rowView.findViewById(R.id.scrollable_header_container);
			fixedHeaderContainer = rowView.findViewById(R.id.fixed_header_container);
		}

		public final void onManageInvestmentClick(View clickedView)
		{
			IAPortfolioUtils.openInvest(rowData.conid());
		}

		public final void onLoadPositionsClick(View clickedView)
		{
			togglePositions();
		}

		@Override
		public boolean shouldTintImage()
		{
			return false;
		}

		@Override
		public void bindTint(CymeRexRow.SubsectionRow rowData)
		{
			super.bindTint(rowData);

			this.rowData = rowData;

			boolean enabled = !rowData.isDisabled();
			rowView.setEnabled(enabled);

			// A row with an IA model to invest in shows the manage button, and one without shows the
			// contact advisor view instead; exactly one of the two is visible.
			boolean readOnly = CoreUtils.isNotEmpty(this.rowData.conid());

			BaseUIUtil.setVisibleOrGone(manageInvestmentButton, readOnly);
			BaseUIUtil.setVisibleOrGone(contactAdvisorView, !readOnly);

			String heading = rowData.getHeading();
			String code = rowData.getCode();
			String dpnlValue = rowData.getPartition().getSettings().getDailyPl();
			String mvValue = rowData.getMarketValueText();
			// The optional fields below come from the subscription's partition data, not from the
			// row. When that data is null, the logo and all of these fields are hidden.
			PartitionData partition = getSubscription().getPartitionData();
			if (partition != null)
			{
				// The logo view's hash code keys the request. setLogoBitmap receives the result,
				// and a null bitmap hides the view.
				IAPartitionLogoLoader.INSTANCE.loadLogo(partition.getIconUrl(), logoView.hashCode(), this::setLogoBitmap);

				// The partition's name replaces the row title (the holder's title view, as its bind sets it).
				if (titleView != null)
				{
					titleView.setText(adjustTitle(partition.getName()));
				}

				// Each optional field follows one rule: it is shown with its text when non-empty,
				// otherwise set to GONE so it takes no space.
				if (CoreUtils.isNotEmpty(partition.getManagerName()))
				{
					managedByContainer.setVisibility(View.VISIBLE);
					managedByValue.setText(partition.getManagerName());
				}
				else
				{
					managedByContainer.setVisibility(View.GONE);
				}

				if (CoreUtils.isNotEmpty(partition.getFee()))
				{
					managementFeeContainer.setVisibility(View.VISIBLE);
					managementFeeValue.setText(partition.getFee());
				}
				else
				{
					managementFeeContainer.setVisibility(View.GONE);
				}

				if (CoreUtils.isNotEmpty(partition.getRiskScore()))
				{
					riskScoreContainer.setVisibility(View.VISIBLE);
					riskScoreValue.setText(partition.getRiskScore());
				}
				else
				{
					riskScoreContainer.setVisibility(View.GONE);
				}

				if (CoreUtils.isNotEmpty(partition.getPositionCount()))
				{
					numberOfPositionsContainer.setVisibility(View.VISIBLE);
					numberOfPositionsValue.setText(partition.getPositionCount());
				}
				else
				{
					numberOfPositionsContainer.setVisibility(View.GONE);
				}

				boolean lastRebalanceVisible = CoreUtils.isNotEmpty(partition.getLastRebalance());
				UiHelper.setVisibleOrGone(lastRebalanceContainer, lastRebalanceVisible);
				if (lastRebalanceVisible)
				{
					lastRebalanceValue.setText(partition.getLastRebalance());
				}
				else
				{
					lastRebalanceContainer.setVisibility(View.GONE);
				}
			}
			else
			{
				logoView.setVisibility(View.GONE);
				numberOfPositionsContainer.setVisibility(View.GONE);
				lastRebalanceContainer.setVisibility(View.GONE);
				managedByContainer.setVisibility(View.GONE);
				managementFeeContainer.setVisibility(View.GONE);
				riskScoreContainer.setVisibility(View.GONE);
			}

			// The daily P&L and market value only toggle their containers; their text is not set
			// here.
			boolean dpnlVisible = CoreUtils.isNotEmpty(dpnlValue);
			UiHelper.setVisibleOrGone(dpnlContainer, dpnlVisible);

			boolean mvVisible = CoreUtils.isNotEmpty(mvValue);
			UiHelper.setVisibleOrGone(mvContainer, mvVisible);

			// The upnl pair is filled from the row's heading and code strings, each coloured by
			// getValueTextColorRes from its own text.
			boolean upnlVisible = CoreUtils.isNotEmpty(heading);
			UiHelper.setVisibleOrGone(upnlContainer, upnlVisible);
			if (upnlVisible)
			{
				upnlValue.setText(heading);
				upnlValue.setTextColor(BaseUIUtil.getValueTextColorRes(heading, context));
			}

			boolean upnlPctVisible = CoreUtils.isNotEmpty(code);
			UiHelper.setVisibleOrGone(upnlPctContainer, upnlPctVisible);
			if (upnlPctVisible)
			{
				upnlPctValue.setText(code);
				upnlPctValue.setTextColor(BaseUIUtil.getValueTextColorRes(code, context));
			}

			// Load positions button (may change depending on expand/collapse state)
			boolean expanded = getSubscription().isExpanded();
			@StringRes final int buttonTextResId;
			if (expanded)
			{
				buttonTextResId = R.string.IMPACT_SHOW_COMPONENT_POSITIONS;
			}
			else
			{
				buttonTextResId = R.string.IMPACT_HIDE_COMPONENT_POSITIONS;
			}
			loadPositionsButton.setText(buttonTextResId);

			BaseUIUtil.setVisibleOrGone(scrollableHeaderContainer, !expanded);
			BaseUIUtil.setVisibleOrGone(fixedHeaderContainer, !expanded);
		}

		public final void setLogoBitmap(Bitmap bitmap)
		{
			if (bitmap != null)
			{
				logoView.setImageBitmap(bitmap);
				logoView.setVisibility(View.VISIBLE);
			}
			else
			{
				logoView.setVisibility(View.GONE);
			}
		}

		public void togglePositions()
		{
			// Flips the shared expanded flag, then refreshes the table model so item rows collapse
			// or reappear through ReadOnlyItemHolder.bind. getPortfolioConfig must return a
			// CymeRexTableModel or the cast throws.
			getSubscription().toggleExpanded();

			((CymeRexTableModel) getSubscription().getPortfolioConfig()).refreshAll();
		}

		@Override
		public void updateCell(int rowIndex, ListItem listItem)
		{
			// Remembered so that ReadOnlyRowViewHolder.togglePositions can redraw this same
			// position.
			this.rowIndex = rowIndex;

			super.updateCell(rowIndex, listItem);
		}

		@Override
		public View bindRow(CymeRexRow row, CymeRexRowType rowType)
		{
			// A row whose parent partition id matches m_partitionId keeps wrapped height and is
			// bound normally. Any other row is squeezed to zero height and returns null without
			// binding.
			boolean show = CoreUtils.stringsEqual(row.getParent().getRowInfo().getPartition().getId(), m_partitionId);

			rowView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, show ? ViewGroup.LayoutParams.WRAP_CONTENT : 0));

			return show ? super.bindRow(row, rowType) : null;
		}

		@Override
		public void setDividerVisible(boolean visible)
		{
			// While expanded the divider is always hidden; otherwise the caller's choice stands.
			super.setDividerVisible(!getSubscription().isExpanded() && visible);
		}
	}
}
