package app.activity.contractdetails2;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.compat.AndroidResources;
import app.contract2.ContractDescription2;
import app.contract2.SecType;
import app.flags.IntFlags;
import app.records.RecordBinding;
import app.shared.util.BaseUIUtil;
import control.Record;
import portfolio.TagSet;
import sab.gt.app.R;

/**
 * One expandable section of the contract details screen: a title bar (R.id.sectionTitle with the
 * extra container R.id.sectionTitleExtraContainer, a tap toggles the section) over the section's
 * content layout. The views are built in the constructor; the subclass hooks (setTitle,
 * bindContent, onContentInflated) run once the subclass is constructed: posted, or on the first
 * record, expand, resume or state restore, whichever comes first. Records reach the section through
 * its SectionSubscription (the section is the RecordBinding of its record holder).
 */
public abstract class BaseCdSectionWrapper<T> implements RecordBinding {

    public static final String ACTION_EXPAND = "expand";
    public static final String ACTION_COLLAPSE = "collapse";

    private final String m_sectionId;
    private final ContractDetailsHost m_host;
    private final ContractDescription2 m_data;
    private final String m_title;
    private final boolean m_onTouchScrollable;
    private final LinearLayout m_root;
    private final FrameLayout m_container;
    private View m_titleView;
    private boolean m_expanded;
    private boolean m_collapsible = true;
    private boolean m_enabled = true;
    private boolean m_contentReady;
    private SectionSubscription m_subscription;
    private boolean m_subscriptionCreated;

    public BaseCdSectionWrapper(String sectionId, ViewGroup parent, ContractDetailsHost host, ContractDescription2 data,
                                int layoutResId, int captionResId) {
        this(sectionId, parent, host, data, layoutResId, AndroidResources.getString(captionResId), false);
    }

    public BaseCdSectionWrapper(String sectionId, ViewGroup parent, ContractDetailsHost host, ContractDescription2 data,
                                int layoutResId, String title) {
        this(sectionId, parent, host, data, layoutResId, title, false);
    }

    public BaseCdSectionWrapper(String sectionId, ViewGroup parent, ContractDetailsHost host, ContractDescription2 data,
                                int layoutResId, String title, boolean onTouchScrollable) {
        m_sectionId = sectionId;
        m_host = host;
        m_data = data;
        m_title = title;
        m_onTouchScrollable = onTouchScrollable;
        m_root = new LinearLayout(parent.getContext());
        m_root.setOrientation(LinearLayout.VERTICAL);
        m_container = new FrameLayout(parent.getContext());
        LayoutInflater.from(parent.getContext()).inflate(layoutResId, m_container, true);
        m_root.addView(m_container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        BaseUIUtil.setVisibleOrGone(m_container, false);
        parent.addView(m_root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        m_root.post(this::ensureContent);
    }

    /** Runs the subclass hooks once: title bar, content binding, inflated content. */
    public final void ensureContent() {
        if (m_contentReady) {
            return;
        }
        m_contentReady = true;
        m_titleView = setTitle(m_title);
        bindContent((T) m_data);
        onContentInflated();
    }

    /** Builds the title bar and puts it on top of the section; subclasses add to its extra container. */
    public View setTitle(String title) {
        if (m_titleView != null) {
            TextView text = m_titleView.findViewById(R.id.sectionTitle);
            text.setText(title);
            return m_titleView;
        }
        LinearLayout bar = new LinearLayout(m_root.getContext());
        bar.setOrientation(LinearLayout.HORIZONTAL);
        TextView text = new TextView(m_root.getContext());
        text.setId(R.id.sectionTitle);
        text.setText(title);
        bar.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        FrameLayout extra = new FrameLayout(m_root.getContext());
        extra.setId(R.id.sectionTitleExtraContainer);
        bar.addView(extra, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.setOnClickListener(v -> {
            if (m_collapsible && m_enabled) setExpanded(!m_expanded);
        });
        m_root.addView(bar, 0);
        m_titleView = bar;
        return bar;
    }

    public abstract void bindContent(T content);

    /** Called once the content is bound; subclasses look up their views here. */
    public void onContentInflated() {
        BaseUIUtil.setVisibleOrGone(m_container, m_expanded);
    }

    /** Hook: sections showing record data update their views here. */
    public void onRecordChanged(Record record) {
    }

    // ---- record binding

    @Override
    public TagSet getRecordSpec() {
        return TagSet.EMPTY;
    }

    /** The market data fields the section needs (a new set: subclasses add theirs to it). */
    public IntFlags flags() {
        return new IntFlags();
    }

    public IntFlags getFlags() {
        return flags();
    }

    @Override
    public IntFlags getRecordState() {
        return getFlags();
    }

    /** Record updates from the record holder are handed to onRecordChanged on the UI thread. */
    @Override
    public void updateFromRecord(final Record record) {
        Activity activity = m_host.activity();
        if (activity != null) {
            activity.runOnUiThread(() -> updateRecord(record));
        }
    }

    public void updateRecord(Record record) {
        ensureContent();
        if (record != null) {
            onRecordChanged(record);
        }
    }

    /** The contract's type became known: the record subscription is bound again for the fields the section now needs. */
    public void onPermissionsChanged(SecType secType) {
        SectionSubscription subscription = getOrCreateSubscription();
        if (subscription != null) {
            subscription.onSectionChanged(this);
        }
    }

    public void onSecTypeUpdated(SecType secType) {
        onPermissionsChanged(secType);
    }

    // ---- subscription

    /** The section's subscription as the screen's subscription keeps it; subclasses may have none (null). */
    public SectionSubscription createSubscription(ContractDetailsHost host) {
        ContractDetailsSubscription2 subscription = host.getSubscription();
        return subscription != null ? subscription.getOrCreateSection(host.activity(), getSectionId()) : null;
    }

    public SectionSubscription getOrCreateSubscription() {
        if (!m_subscriptionCreated) {
            m_subscriptionCreated = true;
            m_subscription = createSubscription(m_host);
            if (m_subscription != null) {
                m_subscription.setSection(this);
            }
        }
        return m_subscription;
    }

    // ---- expand / collapse

    public boolean isExpanded() {
        return m_expanded;
    }

    /** A section that cannot be collapsed stays expanded; its title bar no longer toggles it. */
    public void setCollapsible(boolean collapsible) {
        m_collapsible = collapsible;
        if (!collapsible) {
            m_expanded = true;
        }
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    /** A disabled section (nothing to show) is collapsed and its title bar no longer opens it. */
    public void setEnabled(boolean enabled) {
        m_enabled = enabled;
        if (m_titleView != null) {
            m_titleView.setEnabled(enabled);
        }
        if (!enabled && m_expanded) {
            setExpanded(false);
        }
    }

    public boolean isOpened() {
        return m_expanded;
    }

    public void setExpanded(boolean expanded) {
        ensureContent();
        if (m_expanded == expanded) {
            return;
        }
        m_expanded = expanded;
        SectionStateListener listener = m_host.eventListener();
        String action = expanded ? ACTION_EXPAND : ACTION_COLLAPSE;
        if (listener != null) {
            listener.onStateChangeStarted(action, this, true);
        }
        BaseUIUtil.setVisibleOrGone(m_container, expanded);
        onExpandStateChanged(expanded);
    }

    /** The expand or collapse is done: the listener is told and an opened section binds its records. */
    public void onExpandStateChanged(boolean opened) {
        SectionStateListener listener = m_host.eventListener();
        if (listener != null) {
            listener.onStateChangeFinished(opened ? ACTION_EXPAND : ACTION_COLLAPSE, this, true);
        }
        SectionSubscription subscription = getOrCreateSubscription();
        if (subscription != null) {
            subscription.onSectionChanged(this);
        }
    }

    // ---- visibility

    public void setSectionVisible(boolean visible) {
        BaseUIUtil.setVisibleOrGone(m_root, visible);
    }

    public void setRootVisible(boolean visible) {
        setSectionVisible(visible);
    }

    public boolean isShown() {
        return m_root.getVisibility() == View.VISIBLE;
    }

    /** The height the screen scrolls to show the whole section after it changed size. */
    public int scrollOffset() {
        return m_root.getHeight();
    }

    public boolean isOnTouchScrollable() {
        return m_onTouchScrollable;
    }

    // ---- life cycle

    public void onResume() {
        ensureContent();
        onRefresh();
    }

    /** Called when the screen resumes; sections that must re-attach to their models do it here. */
    public void onRefresh() {
        SectionSubscription subscription = getOrCreateSubscription();
        if (subscription != null && m_expanded) {
            subscription.getSectionSubscriber().bind(this);
        }
    }

    public void saveState(Bundle state) {
        state.putBoolean(stateKey(), m_expanded);
        onSaveState(state);
    }

    public void restoreState(Bundle state) {
        if (state == null) {
            return;
        }
        ensureContent();
        if (state.containsKey(stateKey())) {
            setExpanded(state.getBoolean(stateKey()));
        }
        onRestoreState(state);
    }

    /** Hook: subclasses put their own state (the expanded flag is kept by the base). */
    public void onSaveState(Bundle state) {
    }

    /** Hook: subclasses read back what onSaveState put. */
    public void onRestoreState(Bundle state) {
    }

    private String stateKey() {
        return "cd_section." + m_sectionId;
    }

    /** Stops the section's record updates. */
    public void clearListeners() {
        SectionSubscription subscription = m_subscription;
        if (subscription != null && subscription.getSection() == this) {
            subscription.getSectionSubscriber().setListener(null);
            subscription.setSection(null);
        }
    }

    public void destroy() {
        clearListeners();
        ViewGroup parent = (ViewGroup) m_root.getParent();
        if (parent != null) {
            parent.removeView(m_root);
        }
    }

    // ---- accessors

    public String getSectionId() {
        return m_sectionId;
    }

    public String id() {
        return m_sectionId;
    }

    public ContractDetailsHost getHost() {
        return m_host;
    }

    public ContractDetailsHost contractDetails() {
        return m_host;
    }

    public ContractDescription2 getData() {
        return m_data;
    }

    public String getTitle() {
        return m_title;
    }

    public View getRootView() {
        return m_root;
    }

    public View view() {
        return m_root;
    }

    /** The section's content (its layout), below the title bar. */
    public ViewGroup getContainer() {
        return m_container;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + m_sectionId + "]";
    }
}
