/*
 * Shows a cancelable dialog of page configuration items from a ConfigMenuProvider, rebuilt when
 * the provider reports changed items or a dismissed menu. rebuildItems takes the provider's list
 * and appends report-problem, debug hot key and feedback entries depending on config and build
 * flags. populateItems then inflates a PageConfigItem view per visible entry and picks the
 * container width from a four-step table. Per-title visibility set through onMenuItemsChanged
 * persists in a map across rebuilds, and subclasses supply the layout, the inner container id and
 * initViews.
 */
package app.activity.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.ConfigMenuCallback;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import sab.gt.shared.activity.configmenu.PageConfigContext;

import shared.app.BaseAlertDialog;

import app.shared.log.Uploader;
import app.shared.persistent.AppConfig;
import app.shared.util.BaseUIUtil;

import app.compat.AndroidResources;
import app.pageconfig.PageConfigItem;
import control.AllowedFeatures;
import text.CoreUtils;
import utils.DebugSettings;
import utils.MessageUtils;

public abstract class PageConfigurationDialog extends BaseAlertDialog
		implements ConfigMenuCallback {

    /**
     * Four candidate container widths, each 56dp wider than the last, starting at
     * page_config_container_minimum_width. For example, with a minimum of 300px and 56dp = 168px,
     * the steps are 300, 468, 636 and 804.
     */
    public final int[] widthSteps = new int[4];

    /**
     * Maps an item title to a Boolean visibility. A title with no entry counts as visible, and
     * entries are only added or overwritten, never removed.
     */
    public final Map propertyVisibility = new HashMap();

    public final ConfigMenuProvider configSource;

	public final Activity activity;

	/**
	 * Root view inflated from getLayoutId. populateItems looks inside it for the child with
	 * getContainerId and fills that child.
	 */
	public ViewGroup container;


	public PageConfigurationDialog( final Activity a, final ConfigMenuProvider source, final int themeId ){
		super(a, themeId );

		this.activity = a;

		// initViews runs before configSource and container are assigned and before any subclass
		// field initializers, so an override must not rely on them.
		initViews();

		final int minimumWidth = AndroidResources.getDimensionPixels(R.dimen.page_config_container_minimum_width);
		final int widthStep = BaseUIUtil.dpToPx(56);
		for (int i = 0; i < widthSteps.length; i++) {
			widthSteps[i] = minimumWidth + widthStep * i;
		}

		configSource = source;

		container = (ViewGroup) getLayoutInflater().inflate(getLayoutId(), null);

		this.setCanceledOnTouchOutside( true );
		this.setCancelable(true);
		// Cancelling, by touching outside or by back, asks the provider to dismiss the dialog.
		this.setOnCancelListener( new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				configSource.dismissPageConfigurationDialog();
			}
		} );

		// Must come after configSource and container are set, because rebuildItems reads both.
		rebuildItems();

		this.setView(container);
	}

	public static ConfigMenuProvider getConfigSource(
			PageConfigurationDialog b
	) {
		return b.configSource;
	}

	/**
	 * add Feedback item to collection if not present
	 */

	public static void addFeedbackItem(
		final List configItemsList
	) {
		// Every element must be a PageConfigContext, or the cast throws. An existing FEEDBACK item
		// stops the method, so repeated calls add at most one.
		for( Object one : configItemsList ) {
			PageConfigContext feedbackItem = (PageConfigContext) one;

			if( feedbackItem.getType() == PageConfigContext.PageConfigType.FEEDBACK ) // already present
				return;
		}

		// The new feedback item is titled "Feedback" and is appended at the end of the list.
		PageConfigContext feedbackItem = new PageConfigContext(
				null,
				PageConfigContext.PageConfigType.FEEDBACK,
				null,
				null,
				true,
				"Feedback",
				null
		);

		configItemsList.add( feedbackItem );
	}


	/**
	 * add ReportProblem item to collection if not present
	 */
	public static void addReportProblemItem(
			final Activity activity,
			final List configItemsList
	) {
		for( Object one : configItemsList ) {
			PageConfigContext reportProblemItem = (PageConfigContext) one;

			// Duplicates are detected by comparing titles, ignoring case, against the current
			// localized REPORT_PROBLEM string.
			if( MessageUtils.equalsIgnoreCaseSafe(
					reportProblemItem.getTitle(),
					AndroidResources.getString(R.string.REPORT_PROBLEM)
			) ) // already present
				return;
		}

		final Runnable action = new Runnable() {
			@Override
			public void run() {
				Uploader.showReport(activity, true, Uploader.LogType.USER );
			}
		};

		PageConfigContext reportProblemItem = new PageConfigContext(
				AndroidResources.getString( R.string.REPORT_PROBLEM ),
				PageConfigContext.PageConfigType.ACTION,
				action,
				null,
				"UploadDiagnostics"
		);

		configItemsList.add( reportProblemItem );
	}


	@Override
	public void onMenuDismissed() {
		rebuildItems();
	}


	@Override
	public void onMenuItemsChanged(final List items) {
		for( Object item : items ) {
			// Each element must be an android.util.Pair of a title and a Boolean, and the Boolean
			// must be non-null because it is unboxed.
			final Pair<String, Boolean> pair = (Pair<String, Boolean>) item;

			final String title = pair.first;
			boolean visible = pair.second;

			// Blank titles are logged and skipped, so they never affect visibility.
			if( CoreUtils.isNotBlank( title ) )
				propertyVisibility.put( title, visible );
			else
				MessageUtils.logError( "PageConfigurationDialog: property 'title' is mandatory .");
		}

		// Rebuilding straight away applies the new visibility to the shown items.
		rebuildItems();
	}


	@Override
	public boolean dispatchTouchEvent(
			final MotionEvent ev
	) {
		boolean res = false;
		
		// An exception during dispatch is logged together with the dialog state and the event, and
		// the touch is reported as not handled.
		try {
			res = super.dispatchTouchEvent(ev);
			
		} catch (Exception e) {
			MessageUtils.logErrorWithCause(
					"error in PageConfigurationDialog.dispatchTouchEvent() " +
							"Showing=" + this.isShowing() + e +
							"; ev=" + ev
					, e
			);
		}

		return res;
	}


	public abstract void initViews() ;

	public abstract int getContainerId() ;


	public final void populateItems(
			final ViewGroup parentLayout,
			final List configItemsList
	) {
		// This local container shadows the field and refers to the inner child view, not the
		// inflated root.
		final ViewGroup container = (ViewGroup) parentLayout.findViewById(getContainerId());
		container.removeAllViews();

		// Views are cleared first, so an empty or null list leaves the container empty with its
		// width unchanged.
		if( MessageUtils.isEmptyCollection(configItemsList)) // nothing to do
			return;

		final LayoutInflater inflater = getLayoutInflater();

		int maximumRowWidth = 0;
		int containerWidth = 0;
		boolean invisibleIconsOnlyRow = true;

		final int maximumItemWidth = BaseUIUtil.dpToPx(280);
		final int showMoreGap = AndroidResources.getDimensionPixels(R.dimen.page_config_dialog_background_stroke_width);

		for( Object item : configItemsList ) {
			PageConfigContext content = (PageConfigContext) item;

			final String title = content.getTitle();
			boolean visible = true;
			
			if( CoreUtils.isNotBlank( title ) ) {
				Boolean currentItemVisibility = (Boolean) propertyVisibility.get(title);
				// Items without a title are always shown. A titled item is hidden only when the
				// map holds false for it.
				visible = currentItemVisibility == null ? true : currentItemVisibility;
			}
			
			if( ! visible )
				continue;
 
			final View itemLayout = new PageConfigItem( content, inflater, container, configSource, activity ).itemView;

			// Measure the item to track the widest row and the widest label
			final TextView itemTitle = (TextView) itemLayout.findViewById(R.id.item_title);
			if (itemTitle != null) {
				final int textMaximumWidth = maximumItemWidth ;
				// The width is capped at most 280dp. A height spec of 0 is MeasureSpec
				// UNSPECIFIED.
				itemLayout.measure(View.MeasureSpec.makeMeasureSpec(textMaximumWidth, View.MeasureSpec.AT_MOST), 0);

				final int textWidth = (int) itemTitle.getPaint().measureText(content.getTitle());
				final int labelWidth = itemLayout.getMeasuredWidth() - (itemLayout.getPaddingStart() + itemLayout.getPaddingEnd()) ;

				containerWidth = Math.max(labelWidth, containerWidth);

				// The row width is the measured item width plus the title text width. When a row
				// is the widest so far, the flag records whether its label area, measured width
				// minus horizontal padding, is zero or less.
				if(itemLayout.getMeasuredWidth() + textWidth > maximumRowWidth) {
					invisibleIconsOnlyRow = labelWidth <= 0 ;
					maximumRowWidth = itemLayout.getMeasuredWidth() + textWidth;
				}
			}

			// Then, we add the view itself to the container view.
			if ( PageConfigContext.PageConfigType.SEPARATOR == content.getType() ) {
				final ViewGroup.MarginLayoutParams separatorLayout = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BaseUIUtil.dpToPx(1));
				separatorLayout.setMargins(
						showMoreGap,
						content.hasTopMargin() ? AndroidResources.getDimensionPixels(R.dimen.nav_s) : 0,
						showMoreGap,
						content.hasBottomMargin() ? AndroidResources.getDimensionPixels(R.dimen.nav_s) : 0
				);

				container.addView(itemLayout, separatorLayout);

			} else {
				container.addView(itemLayout);
			}
		}
		// For example, a widest row of 400px with zero label width and a widest label of 60px
		// gives 400 + 60 = 460.
		final int estimatedWidth = maximumRowWidth + ( invisibleIconsOnlyRow ? containerWidth : 0 );

		int containerLargeWidth = 0;
		int index = 0;

		// Find the nearest "step" width in the table.
		while (index < widthSteps.length) {
			containerLargeWidth = widthSteps[index];

			if (containerLargeWidth > estimatedWidth) {
				break;
			}
			
			index++;
		}

		final ViewGroup.LayoutParams containerLayout = container.getLayoutParams();
		containerLayout.width = containerLargeWidth;
		container.setLayoutParams(containerLayout);
	}


	public abstract int getLayoutId() ;


	public final void rebuildItems() {
		// The provider's list is modified in place. Each added item is first checked for presence,
		// so repeated rebuilds do not grow it.
		final List configItemsList = configSource.configItemsList();

		if( AppConfig.instance.allowReportProblem() )
			addReportProblemItem( activity, configItemsList );

		// The debug hot key entry needs all three: an internal build, debug settings enabled and
		// report-problem allowed.
		if( AllowedFeatures.isInternalBuild() && DebugSettings.getInstance().isEnabled() ) {
			if( AppConfig.instance.allowReportProblem() ) {
				// Matches by localized title, so repeated rebuilds do not add duplicates.
				boolean present = false;
				for( Object one : configItemsList ) {
					if( MessageUtils.equalsIgnoreCaseSafe( ((PageConfigContext) one).getTitle(), AndroidResources.getString( R.string.INVOKE_DEBUG_KEY ) ) )
						present = true;
				}

				Runnable action = () -> this.openDebugHotKeys();

				PageConfigContext item = new PageConfigContext(
						AndroidResources.getString( R.string.INVOKE_DEBUG_KEY ),
						PageConfigContext.PageConfigType.ACTION,
						action,
						null,
						"InvokeDebugHotKey"
				) ;

				if( ! present )
					configItemsList.add( item ) ;
			}


		}
		
		// Feedback is offered only outside internal builds, and only when the activity is an
		// AsyncUiHost that allows feedback.
		if( ! AllowedFeatures.isInternalBuild() ) {
			if( activity instanceof AsyncUiHost && ((AsyncUiHost) activity).allowFeedback() 
			) {
				addFeedbackItem( configItemsList );
			}
		}


		populateItems( container, configItemsList );
	}


	public final void openDebugHotKeys() {
		// isTabMode is static, so after one failed attempt to show the hotkey dialog, every later
		// call skips it.
		if( ! BaseUIUtil.isTabMode ) {
			try {
				DebugMenu.showDebugHotkeyDialog( activity );
			}catch( Exception e ) {
				BaseUIUtil.isTabMode = true;
				
				MessageUtils.logErrorWithCause( "PrivateHotKeyManager access error: " + e, e );
			}
		}
	}
}
