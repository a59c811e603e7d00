/*
 * Abstract base screen for editing a page's list of keyed rows: the user can drag rows into a new
 * order and check rows to drop them. On create, it reads the content keys and the baseline order
 * from saved state or intent extras. The subclass fills its adapter, and an ItemTouchHelper built
 * from the subclass callback is attached to the RecyclerView. The back key and the toolbar
 * navigation both call onBackPressedSecured, which compares the rows with the baseline to choose
 * among discarding, saving at once, or showing dialog 4. Saving returns the keys of unchecked
 * rows; instance state keeps keys, flags, baseline and page id.
 */
package sab.gt.activity.quotes.edit;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import text.CoreUtils;

import java.util.ArrayList;

import app.tablemodel.ListItem;

import app.activity.base.BaseActivity;
import sab.gt.app.R;
import app.shared.ui.TwsToolbar;
import app.shared.util.BaseUIUtil;
import app.shared.util.ThemeUtils;
import app.compat.AndroidResources;
import columns.keyed.KeyedItem;

public abstract class BasePageEditActivity2<RowType extends ListItem> extends BaseActivity implements QuoteEditAdapter.AdapterListener
{

	/**
	 * Bundle keys for the checked flags and the baseline order, written in
	 * onSaveInstanceStateGuarded and read back on recreation.
	 */
	private static final String ITEMS_TO_DELETE = "ITEMS_TO_DELETE";
	private static final String ITEMS_ORIGINAL_ORDER = "ITEMS_ORIGINAL_ORDER";
	private RecyclerView m_recyclerView;

	private String m_pageIdOrName;

	private ItemTouchHelper m_touchHelper;

	/**
	 * Discard path: it sets RESULT_OK with no data intent, so the caller gets no modified content
	 * extra.
	 */
	protected Runnable CANCEL_CHANGES = new Runnable()
	{
		public void run()
		{
			BasePageEditActivity2.this.setResult(RESULT_OK);
			BasePageEditActivity2.this.finish();
		}
	};
	/**
	 * Resolved once in onCreateGuarded from the theme; handleToolBarUIForSelection swaps each
	 * selection value with its normal counterpart.
	 */
	private int m_selectionTitleBGColor;
	private int m_selectionTitleColor;
	private int m_normalTitleBGColor;
	private int m_normalTitleColor;
	private int m_selectionTintColor;
	private int m_normalTintColor;

	public int titleResId()
	{
		return R.string.EDIT;
	}

	/**
	 * Either array stays null when its key is absent or the bundle is null. m_pageIdOrName must
	 * already be set, which onCreateGuarded does before calling this.
	 */
	public void fillAdapter(Bundle savedInstanceState, Bundle incomingExtras)
	{
		String[] itemsIds = null;
		boolean[] deleted_ = null;

		if(incomingExtras != null)
		{
			itemsIds = incomingExtras.getStringArray("sab.gt.form.quotes.quotesPageContent");
			deleted_ = incomingExtras.getBooleanArray(ITEMS_TO_DELETE);
		}

		fillAdapter(savedInstanceState, m_pageIdOrName, itemsIds, deleted_);
	}

	public abstract void fillAdapter(Bundle savedInstanceState, String page, String[] itemsIds, boolean[] deleted);

	public abstract QuoteEditAdapter adapter();

	@Override
	public int customTitleLayoutId()
	{
		return R.layout.window_title_default_back;
	}

	/**
	 * Baseline keys for isChanged and isOrderChanged; while it is null, both report no change.
	 */
	private String[] m_originalOrder;

	public boolean needSaveConfirmation()
	{
		return true;
	}

	public abstract QuoteEditTouchCallback itemMoveCallback();

	/**
	 * If isChanged throws IllegalStateException, the error is only logged and the activity stays
	 * open.
	 */
	public void onBackPressedSecured()
	{
		try
		{
			if(isChanged())
			{
				if(needSaveConfirmation())
					showDialog(4);
				else
					SAVE_CHANGES.run();
			}
			else
				CANCEL_CHANGES.run();
		}
		catch(IllegalStateException e)
		{
			logger().err(".isChanged "+e.getMessage());
		}
	}

	@Override
	public Dialog onCreateDialog(int id)
	{
		// Dialog 4 is the save prompt: SAVE runs SAVE_CHANGES and DISCARD runs CANCEL_CHANGES.
		if(id == 4)
			return BaseUIUtil.createDialogWithoutCount(this, AndroidResources.getString(R.string.SAVE_CHANGES), R.string.SAVE, R.string.DISCARD, SAVE_CHANGES, CANCEL_CHANGES);

		return super.onCreateDialog(id);
	}

	@Override
	public boolean isTransparent()
	{
		return true;
	}

	public abstract int contentRes();

	@Override
	public void onCreateGuarded(final Bundle savedInstanceState)
	{
		// Saved state takes priority over the intent, so a recreated activity keeps the user's
		// edits. The baseline falls back to the incoming content only when no stored order exists,
		// which makes the launch content the baseline.
		Bundle incomingExtras = (savedInstanceState != null) ? savedInstanceState: getIntent().getExtras();
		if(incomingExtras != null)
		{
			String[] pageContent = incomingExtras.getStringArray("sab.gt.form.quotes.quotesPageContent");

			m_originalOrder = incomingExtras.getStringArray(ITEMS_ORIGINAL_ORDER);
			m_originalOrder = m_originalOrder != null ? m_originalOrder: pageContent;
		}

		m_pageIdOrName = incomingExtras != null ? incomingExtras.getString("sab.gt.form.quotes.id_or_name"): null;

		// The adapter is filled before setAdapter below, so the RecyclerView receives a populated
		// adapter.
		fillAdapter(savedInstanceState, incomingExtras);

		m_selectionTitleBGColor = BaseUIUtil.getThemeColor(this, R.attr.colorAccent);
		m_normalTitleBGColor = BaseUIUtil.getThemeColor(this, R.attr.windowTitleBG);
		m_selectionTintColor = BaseUIUtil.getThemeColor(this, R.attr.editor_title_fg);
		m_normalTintColor = BaseUIUtil.getThemeColor(this, R.attr.toolIconTint);
		m_selectionTitleColor = AndroidResources.getColor(R.color.primary_text_dark);
		m_normalTitleColor = BaseUIUtil.getThemeColor(this, R.attr.primary_text);

		setContentView(contentRes());

		m_recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
		// The touch helper is created and attached here; requestDrag depends on it being non-null.
		setAdapterCallback();
		m_recyclerView.setAdapter(adapter());

		TwsToolbar twsToolbar = getTwsToolbar();
		twsToolbar.setTitleText(AndroidResources.getString(titleResId()));
		View navigationView = twsToolbar.getNavigationView();
		navigationView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressedSecured();
			}
		});
	}

	public void notifyActivity()
	{
	}

	@Override
	public void signalRowSelection()
	{
		notifyActivity();
	}

	@Override
	public void onResumeGuarded()
	{
		super.onResumeGuarded();
		notifyActivity();
	}

	public KeyedItem getRow(int pos)
	{
		// Assumes every adapter row is a KeyedItem; any other row type throws ClassCastException.
		return (KeyedItem)adapter().getRowAt(pos);
	}

	private Runnable SAVE_CHANGES = new Runnable()
	{
		public void run()
		{
			BasePageEditActivity2.this.onSaveAndExit(null);
		}
	};

	public void onSaveAndExit(Intent data)
	{
		setResultIntentOnSave(data);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Consuming the back key (returning true) keeps the default handler from finishing the
		// activity before the change check.
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				onBackPressedSecured();
				return true;

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSaveInstanceStateGuarded(Bundle savedInstanceState)
	{
		super.onSaveInstanceStateGuarded(savedInstanceState);
		// Both arrays are index-aligned with the adapter rows, so restoring them pairs each key
		// with its checked flag.
		String[] itemsArr = getItemsArr();
		boolean[] deleteItemsArr = getDeleteItemsArr();
		savedInstanceState.putStringArray("sab.gt.form.quotes.quotesPageContent", itemsArr);
		savedInstanceState.putBooleanArray(ITEMS_TO_DELETE, deleteItemsArr);
		savedInstanceState.putStringArray(ITEMS_ORIGINAL_ORDER, m_originalOrder);
		if(CoreUtils.isNotBlank(m_pageIdOrName))
			savedInstanceState.putString("sab.gt.form.quotes.id_or_name", m_pageIdOrName);
	}

	public String[] getItemsArr()
	{

		int rowCount = adapter().getRowCount();
		String[] itemsArr = new String[rowCount];
		for(int i = 0; i < rowCount; i++)
			itemsArr[i] = getRow(i).getKey();
		return itemsArr;
	}

	public boolean[] getDeleteItemsArr()
	{
		int rowCount = adapter().getRowCount();
		boolean[] deleted_ = new boolean[rowCount];
		for(int i = 0; i < rowCount; i++)
			deleted_[i] = getRow(i).isChecked();
		return deleted_;
	}

	/**
	 * Only the HSV value is scaled. For example, a value of 1.0 becomes 0.8 and 0.5 becomes 0.4,
	 * while hue and saturation stay the same.
	 */
	public void setStatusBarColor(int sourceColor, boolean darken)
	{

		// get the current color
		float[] hsv = new float[3];
		Color.colorToHSV(sourceColor, hsv);
		// darken colour by 20%
		hsv[2] *= 0.80f;
		tintStatusBar(Color.HSVToColor(hsv), darken);
	}

	/**
	 * Checked rows count as removed and are left out. For rows A unchecked, B checked and C
	 * unchecked, the extra is [A, C]. A passed intent gets the extra added; a null one is replaced
	 * by a new Intent.
	 */
	public void setResultIntentOnSave(Intent data)
	{
		int rowCount = adapter().getRowCount();
		ArrayList<String> groupQuotes = new ArrayList<String>();
		for(int i = 0; i < rowCount; i++)
		{
			if(!getRow(i).isChecked())
				groupQuotes.add(getRow(i).getKey());
		}

		if(data == null)
			data = new Intent();
		data.putExtra("sab.gt.form.quotes.quotesPageContentModified", groupQuotes.toArray(new String[0]));

		setResult(RESULT_OK, data);
	}

	public void handleToolBarUIForSelection(boolean hasSelection)
	{

		TwsToolbar tws = getTwsToolbar();
		tws.setBackgroundColor(hasSelection ? m_selectionTitleBGColor: m_normalTitleBGColor);
		// The status bar follows the toolbar background, darkened. The darken flag is true only in
		// normal mode on a light theme.
		int color = hasSelection ? m_selectionTitleBGColor: m_normalTitleBGColor;
		setStatusBarColor(color, !hasSelection && !ThemeUtils.isDarkMode(this));

		tws.setTitleColor(hasSelection ? m_selectionTitleColor: m_normalTitleColor);

		tws.setNotificationTintColor(hasSelection ? m_selectionTintColor: m_normalTintColor);
		tws.setNavigationTintColor(hasSelection ? m_selectionTintColor: m_normalTintColor);
		tws.setFeedbackTintColor(hasSelection ? m_selectionTintColor: m_normalTintColor);
		tws.setOptionMenuTintColor(hasSelection ? m_selectionTintColor: m_normalTintColor);
		tws.setSelectionMode(hasSelection);

	}

	/**
	 * Returns true when a baseline index has no row or a different key. Rows past the baseline
	 * length and null baseline keys are ignored. For example, baseline [A, B] with rows [B, A] is
	 * true at index 0, and rows [A, B, C] give false.
	 */
	public boolean isOrderChanged()
	{
		if(m_originalOrder != null)
		{
			int rowCount = adapter().getRowCount();
			for(int i = 0; i < m_originalOrder.length; i++)
			{
				KeyedItem row = i >= rowCount ? null: getRow(i);
				if(row == null)
					return true;
				String originalKey = m_originalOrder[i];
				if(originalKey != null && !originalKey.equals(row.getKey()))
					return true;
			}
		}
		return false;
	}

	/**
	 * Like isOrderChanged, but it also returns true when a row at a baseline index is checked.
	 * Only indexes below the baseline length are examined.
	 */
	public boolean isChanged()
	{
		if(m_originalOrder != null)
		{
			int rowCount = adapter().getRowCount();
			for(int i = 0; i < m_originalOrder.length; i++)
			{
				KeyedItem row = i >= rowCount ? null: getRow(i);
				if(row != null && row.isChecked())
					return true;
				String originalKey = m_originalOrder[i];
				if(originalKey != null && (row == null || !originalKey.equals(row.getKey())))
					return true;
			}
		}
		return false;
	}

	/**
	 * Replacing the baseline redefines what isChanged and isOrderChanged treat as unchanged.
	 */
	public void originalOrder(String[] strings)
	{
		m_originalOrder = strings;
	}

	@Override
	public abstract String loggerName();

	@Override
	public void requestDrag(RecyclerView.ViewHolder holder)
	{
		// m_touchHelper is assigned in setAdapterCallback during onCreateGuarded.
		m_touchHelper.startDrag(holder);
	}

	public RecyclerView recyclerView()
	{
		return m_recyclerView;
	}

	public void setAdapterCallback()
	{
		QuoteEditTouchCallback callback = itemMoveCallback();
		m_touchHelper = new ItemTouchHelper(callback);
		m_touchHelper.attachToRecyclerView(m_recyclerView);
	}
}
