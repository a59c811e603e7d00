package sab.gt.impact.contractdetails3.sections;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import org.json.JSONException;

import app.impact2.SectionHost;

import app.options.capabilities.SectionDescriptorHolder;

import app.shared.activity.base.BaseSubscription;

import app.shared.util.BaseUIUtil;

import app.activity.base.BaseFragment;
import sab.gt.app.R;
import sab.gt.impact.contractdetails3.config.SectionConfig;

import text.CoreUtils;

/**
 * A base class that binds the section logic to the specific data type represented by the
 * {@link #sectionData()}. The descendants should use the provided data to update the UI
 * accordingly. Every descendant overriding the
 * {@link BaseContractDetailsFragment#onViewCreatedGuarded(View, Bundle)} must call it in order to
 * initialize the title view.
 */
public abstract class BaseContractDetailsFragment<T extends BaseSubscription> extends BaseFragment<T>
    implements ContractDetailsSection
{

    /**
     * {@inheritDoc}
     */
    @Override
    public T createSubscription(BaseSubscription.SubscriptionKey key, Object... values)
    {
        //noinspection unchecked -- safe casting
        return (T)BaseSubscription.NONE;
    }

    /**
     * The parent given to {@link #setContainer}.
     */
    @Nullable
    public SectionHost getContainer()
    {
        // Null until setContainer is called, and null again after onDestroy.
        return m_container;
    }

    /**
     * @return the resource ID for the layout resource
     */
    @LayoutRes
    public int getLayoutResId()
    {
        SectionConfig descriptor = sectionData();

        if (descriptor != null)
        {
            return descriptor.getLayoutResId();
        }
        else
        {
            logger().err(".getLayoutResId section data is null");
        }

        // Integer.MIN_VALUE is a sentinel returned when there is no config; inflating it as a
        // layout ID will fail.
        return Integer.MIN_VALUE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttachGuarded(Context context)
    {
        super.onAttachGuarded(context);
        // The holder is rebuilt from the fragment arguments on every attach, so sectionData stays
        // null until the fragment is attached.
        m_fragLogic = new SectionDescriptorHolder(getArguments());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {

    }

    /**
     * Inflates the content of the section, wrapped into the section wrapper when a parent is given.
     */
    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View wrapperView;
        ViewGroup wrapperContainer = null;

        // A wrapper is built only when a parent exists; without a parent the bare content view is
        // returned without a header wrapper.
        if (null != container)
        {
            wrapperView = ContractDetailsSection.inflateWrapper(sectionData(), inflater, container);

            if (null != wrapperView)
            {
                // The content goes into the wrapper's cd_section group rather than directly into
                // the wrapper root.
                wrapperContainer = wrapperView.findViewById(R.id.cd_section);
            }
        }
        else
        {
            wrapperView = null;
            logger().err(".onCreateViewGuarded can't create wrapper container. "
                         + "Parent view group is null");
        }

        // The content is inflated against the wrapper group, or the parent when there is no
        // wrapper, so layout params match. It is not attached immediately, because it is added to
        // the wrapper just below.
        View contentView = inflater.inflate(getLayoutResId(),
                                (null != wrapperContainer) ? wrapperContainer : container,
                                false);

        if (null != wrapperContainer)
        {
            wrapperContainer.addView(contentView);
        }

        // Margins are applied to the content view, not to the wrapper.
        ContractDetailsSection.applyMargins(contentView, sectionData());
        // The wrapper is returned when present, so the view passed to onViewCreatedGuarded
        // includes the header views.
        return (null != wrapperView) ? wrapperView : contentView;
    }

    /**
     * Frees the reference to the {@link #m_container}.
     */
    @Override
    public void onDestroy()
    {
        // The container reference is cleared before the superclass teardown so the fragment no
        // longer refers to its host after destruction.
        m_container = null;
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResumeGuarded()
    {
        super.onResumeGuarded();
        // The header is refreshed on every resume, so title changes in the config show up then.
        updateHeader();
    }

    /**
     * Initializes the title view.
     */
    @Override
    @CallSuper
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException
    {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // The lookup may return null if the layout lacks section_title; updateHeader tolerates
        // that.
        m_titleView = view.findViewById(R.id.section_title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SectionConfig sectionData()
    {
        return (m_fragLogic != null) != false ? m_fragLogic.getDescriptor() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String sectionName()
    {
        return (m_fragLogic != null) != false ? m_fragLogic.getTitle() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContainer(@Nullable SectionHost container)
    {
        m_container = container;
    }

    /** Shows or hides the {@link #m_sectionHeader} and sets the title according to the {@link #sectionData()} */
    public void updateHeader()
    {
        SectionConfig descriptor = sectionData();

        if (descriptor == null)
        {
            logger().err(".updateHeader section sectionData is null");
            return;
        }

        // The header is shown only when the config enables it and the title is non-empty.
        boolean isVisible = descriptor.isShowHeader() && CoreUtils.isNotEmpty(descriptor.getTitle());

        // m_sectionHeader is never assigned here; subclasses are expected to set it, and this call
        // receives null otherwise.
        BaseUIUtil.setVisibleOrGone(m_sectionHeader, isVisible);

        // The title text is set only when the header is visible, so a hidden header keeps its
        // previous text.
        if (null != m_titleView && isVisible)
        {
            m_titleView.setText(CoreUtils.sanitize(descriptor.getTitle()));
            BaseUIUtil.setVisibleOrGone(m_titleView, CoreUtils.isNotEmpty(descriptor.getTitle()));
        }
    }

    /** See {@link #getContainer()} */
    private SectionHost m_container;

    /** See {@link #sectionData()} */
    private SectionDescriptorHolder m_fragLogic;

    /** See {@link #updateHeader()} */
    protected ViewGroup m_sectionHeader;

    /** The view to host the fragment title */
    protected TextView m_titleView;

}//class BaseContractDetailsFragment
