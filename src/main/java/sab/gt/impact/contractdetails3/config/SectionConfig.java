package sab.gt.impact.contractdetails3.config;

import control.Record;

import text.CoreUtils;

import java.io.Serializable;

import app.contract2.SecType;

import app.shared.persistent.CdSectionWrapperId;

import app.shared.web.WebAppParams;

import utils.MarginPair;

/**
 * Helper structure that defines a single section's representation. The configurations of the same
 * section can vary from asset-type to asset-type. The section is identified by the
 * {@link #codeName} shared between different configs. The fragment of the section for a specified
 * asset is resolved by the {@link ContractDetails3SectionDescriptor#fragmentClass(SecType)} method.
 * The logic of the section itself is coded in the {@link #fragmentClass}.
 */
public class SectionConfig implements Serializable
{

    /**
     * @param bundle contains the section ID and the URLs of the {@link CdSectionWrapperId}
     * @param fragmentClass is the desired class of the fragment that has to be created for the
     *        section
     * @param showMoreLink if the more link should be shown
     * @param title to be displayed on the section
     * @param showMoreLinkTitle the title of the more link
     * @param layoutResId is the layout ID for the view
     * @param showHeader if the header should be displayed
     * @param recordKey is the key to access a specific contract
     * @param sideMargins is the descriptor of the left/right side margin width
     * @param topMargin between the title and the content
     * @param needBottomSeparator if a separator is needed at the bottom
     * @param specificContainerId if should be attached explicitly to the specified container
     * @param position of the section where it is allowed
     */
    public SectionConfig(
        CdSectionWrapperId bundle,
        Class fragmentClass,
        boolean showMoreLink,
        String title,
        String showMoreLinkTitle,
        int layoutResId,
        boolean showHeader,
        String recordKey,
        MarginPair sideMargins,
        int topMargin,
        boolean needBottomSeparator,
        Integer specificContainerId,
        String position)
    {
        // The bundle must be non-null; the section ID becomes the code name that identifies this
        // section across asset-type configs.
        codeName = bundle.getSectionId();
        CdSectionWrapperId.SectionUrls urls = bundle.getUrls();

        // A bundle without URLs is allowed; all three header URL fields then stay null, so
        // toDisplayInfo yields params with null base and relative URLs.
        if(null != urls)
        {
            // The base URL is stored as headerLabel and the relative URL as headerDetail;
            // toDisplayInfo reads them back under those names.
            headerLabel = urls.getBaseUrl();
            headerDetail = urls.getUrl();
            // The more-link URL is kept only for getHeaderValue and is not passed into
            // toDisplayInfo.
            headerValue = urls.getMoreUrl();
        }
        else
        {
            headerLabel = null;
            headerDetail = null;
            headerValue = null;
        }

        this.fragmentClass = fragmentClass;
        this.showMoreLink = showMoreLink;
        this.title = title;
        this.showMoreLinkTitle = showMoreLinkTitle;
        this.layoutResId = layoutResId;
        this.showHeader = showHeader;
        this.recordKey = recordKey;
        this.sideMargins = sideMargins;
        this.topMargin = topMargin;
        this.needBottomSeparator = needBottomSeparator;
        this.specificContainerId = specificContainerId;
        // The position is stored by enum name so the config stays Serializable; getPosition
        // converts it back with valueOf.
        this.position = position;
    }

    /**
     * Creates the section configuration basing on the provided values.
     *
     * @param option is the wrapper with core settings for the section
     * @param record originating data
     * @param secType is the asset-type
     * @param position of the section where it is allowed
     * @return the configuration or null if the section is not available or has no fragment
     */
    public static SectionConfig create(CdSectionWrapperId option, Record record, SecType secType,
                                       ContractDetails3SectionDescriptor.SectionPosition position)
    {
        // If the section is not available, then ignore.
        if(option.isAvailable())
        {
            // The descriptor is looked up by section ID, so the same ID always resolves to the
            // same descriptor regardless of asset type.
            ContractDetails3SectionDescriptor descriptor =
                    ContractDetails3SectionDescriptor.resolveByCodeName(option.getSectionId());
            String title = option.getCaption();
            // The fragment class depends on the asset type; a null result means this section has
            // no implementation for that type and no config is built.
            Class featureFragment = descriptor.fragmentClass(secType);

            // A non-empty custom title on the descriptor takes precedence over the caption from
            // the option.
            if(CoreUtils.isNotEmpty(descriptor.customTitle()))
            {
                title = descriptor.customTitle();
            }

            if (featureFragment != null)
            {
                // The more link is shown only for custom sections, taken from option.isCustom().
                return new SectionConfig(
                    option,
                    featureFragment,
                    option.isCustom(),
                    title,
                    descriptor.showMoreLinkTitle(),
                    descriptor.layoutResId(secType),
                    descriptor.showHeader(),
                    record.getRecordKey(),
                    descriptor.sideMargins(),
                    descriptor.topMargin(),
                    descriptor.needBottomSeparator(),
                    position.specificContainerId(),
                    position.name()
                );
            }
        }

        // Reached both when the option is unavailable and when no fragment exists for the asset
        // type; callers must handle null.
        return null;
    }

    /**
     * @return the desired class of the fragment that has to be created for the section
     */
    public Class getFragmentClass()
    {
        return fragmentClass;
    }

    /**
     * @return if the more link should be shown
     */
    public boolean isShowMoreLink()
    {
        return showMoreLink;
    }

    /**
     * @return the layout ID for the view
     */
    public int getLayoutResId()
    {
        return layoutResId;
    }

    /**
     * @return the title of the more link
     */
    public String getShowMoreLinkTitle()
    {
        return showMoreLinkTitle;
    }

    /**
     * @return the base URL of the section's web content
     */
    public String getBaseUrl()
    {
        return headerLabel;
    }

    /**
     * @return the more-link URL
     */
    public String getHeaderValue()
    {
        return headerValue;
    }

    public boolean isNeedBottomSeparator()
    {
        return needBottomSeparator;
    }

    /**
     * Converts to the {@link WebAppParams} which are later used for generating the URL.
     */
    public WebAppParams toDisplayInfo()
    {
        // Only the base URL, relative URL and record key are carried over; the more-link URL is
        // not included.
        WebAppParams info = new WebAppParams();

        info.setBaseUrl(headerLabel);
        info.setRelUrl(headerDetail);
        info.setConidExStr(recordKey);

        return info;
    }

    /**
     * @return the unique name of the section
     */
    public String getCodeName()
    {
        return codeName;
    }

    public ContractDetails3SectionDescriptor.SectionPosition getPosition()
    {
        // Throws IllegalArgumentException if the stored name does not match a SectionPosition
        // constant, and NullPointerException if it is null.
        return ContractDetails3SectionDescriptor.SectionPosition.valueOf(position);
    }

    /**
     * @return if the header should be displayed
     */
    public boolean isShowHeader()
    {
        return showHeader;
    }

    /**
     * @return the descriptor of the left/right side margin width
     */
    public MarginPair getSideMargins()
    {
        return sideMargins;
    }

    /**
     * @return if should be attached explicitly to the specified container
     */
    public Integer getSpecificContainerId()
    {
        return specificContainerId;
    }

    /**
     * @return is the title related to the section
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * @return the top margin
     */
    public int getTopMargin()
    {
        return topMargin;
    }

    /** See {@link #getCodeName()} */
    public final String codeName;

    /** The base URL */
    public final String headerLabel;

    /** The relative path used to address the URL */
    public final String headerDetail;

    /** See {@link #getHeaderValue()} */
    public final String headerValue;

    /** See {@link #getFragmentClass()} */
    public final Class fragmentClass;

    /** See {@link #isShowMoreLink()} */
    public final boolean showMoreLink;

    /** See {@link #getTitle()} */
    public final String title;

    /** See {@link #getShowMoreLinkTitle()} */
    public final String showMoreLinkTitle;

    /** See {@link #getLayoutResId()} */
    public final int layoutResId;

    /** See {@link #isShowHeader()} */
    public final boolean showHeader;

    /** The key to access the certain contract */
    public final String recordKey;

    /** See {@link #getSideMargins()}*/
    public final MarginPair sideMargins;

    /** See {@link #getTopMargin()} */
    public final int topMargin;

    /** See {@link #isNeedBottomSeparator()} */
    public final boolean needBottomSeparator;

    /** See {@link #getSpecificContainerId()} */
    public final Integer specificContainerId;

    /** See {@link #getPosition()} */
    public final String position;

}//class SectionConfig
