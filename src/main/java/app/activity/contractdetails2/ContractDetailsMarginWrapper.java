/*
 * Margin section of the contract details screen. It is hidden when its content inflates, then
 * shown or hidden on every record change depending on whether any margin field holds text. The
 * constructor reads the host record's security type and, when it is known, follows the
 * permission-change path: store the type, rebuild the field flags and the margin adapter, and
 * activate the section subscription with that type. While the section is expanded, each record
 * change is also passed to the adapter together with an order status code computed from the
 * record.
 */
package app.activity.contractdetails2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.contract2.ContractDescription2;
import app.contract2.SecType;
import app.flags.IntFlags;
import app.shared.persistent.CdSectionWrapperId;
import app.shared.util.BaseUIUtil;
import app.shared.util.LinksUtils;

import control.Record;

import java.util.ArrayList;

import sab.gt.app.R;

import text.CoreUtils;

/**
 * Margin section showing margin values of the {@link Record}.
 * Margin fields are requested only for {@link SecType#BAG}; {@link #marginsAdapter}
 * fills the fields on UI
 * 
 */
public class ContractDetailsMarginWrapper extends BaseCdSectionWrapper {
	public MarginAndMarketSection marginsAdapter;
	public static CdSectionWrapperId SECTION_ENTITY = CdSectionWrapperId.COMBO_MARGIN;
	public SecType marginValue;
	public IntFlags flags;

	/**
	 * @param aContainer
	 *            - container view of this wrapper
	 * @param aParent
	 *            - an parent host for this wrapper
	 * @param aData
	 *            - {@link ContractDescription2}
	 */
	public ContractDetailsMarginWrapper(final ViewGroup aContainer, ContractDetailsHost aParent, ContractDescription2 aData) {
		super(SECTION_ENTITY.getSectionId(), aContainer, aParent, aData, R.layout.contract_details_section_combo_margin, SECTION_ENTITY.getCaptionResId());
		// The type comes from the host record's code. A null or unknown type skips setup, so
		// marginValue, flags and marginsAdapter stay null until onPermissionsChanged receives a
		// known type.
		final SecType mktValue = SecType.fromCode(aParent.record().secTypeCode());
		if (!SecType.isNullOrUnknown(mktValue))
			onPermissionsChanged(mktValue);

	}

	@Override
	public void onRecordChanged(Record aRecord) {
		setRootVisible(hasMargins(aRecord));
		// The adapter is fed only while the section is expanded and after setupMargins has created
		// it. Visibility above is updated on every change either way.
		if (isExpanded() && marginsAdapter != null) {
			int priceRules = BaseUIUtil.getOrderStatusCode(aRecord, aRecord.hasVetoTransmit(), false);
			marginsAdapter.update(aRecord, priceRules);
		}
	}

	@Override
	public void onPermissionsChanged(SecType mktDataValue) {
		// Passing the same type again does nothing, so flags, adapter and subscription are rebuilt
		// only when the type changes. A null argument fails on equals.
		if (!mktDataValue.equals(marginValue)) {
			super.onPermissionsChanged(mktDataValue);

			marginValue = mktDataValue;
			setupMargins();
			SectionSubscription subscription = getOrCreateSubscription();
			subscription.setContractType(marginValue);
			// request data for the current section
			subscription.setActive(true);
		}
	}

	/**
	 * True when at least one of the six margin fields holds non-blank text for the record. These
	 * are initial and maintenance margin, each as long, short or plain.
	 */
	public final boolean hasMargins(Record aRecord) {
		return CoreUtils.isNotBlank(ContractDetailsMarketField.MARGIN_INITIAL_LONG.recordValue(aRecord)) || CoreUtils.isNotBlank(ContractDetailsMarketField.MARGIN_INITIAL_SHORT.recordValue(aRecord))
				|| CoreUtils.isNotBlank(ContractDetailsMarketField.MARGIN_INITIAL.recordValue(aRecord)) || CoreUtils.isNotBlank(ContractDetailsMarketField.MARGIN_MAINTENANCE_LONG.recordValue(aRecord))
				|| CoreUtils.isNotBlank(ContractDetailsMarketField.MARGIN_MAINTENANCE_SHORT.recordValue(aRecord)) || CoreUtils.isNotBlank(ContractDetailsMarketField.MARGIN_MAINTENANCE.recordValue(aRecord));
	}

	public void setupMargins() {
		// Only BAG gets the margin field flags. Any other type gets an empty flag list and a
		// hidden root view. The adapter below is built with MARGIN_FLAGS in both cases.
		if (marginValue.equals(SecType.BAG)) {
			flags = ContractDetailsMarketField.createFlagsList(ContractDetailsMarketField.MARGIN_FLAGS);
		} else {
			flags = ContractDetailsMarketField.createFlagsList(new ArrayList<>());
			getRootView().setVisibility(View.GONE);
		}
		final ViewGroup container = getContainer();
		marginsAdapter = new MarginAndMarketSection(getHost(), getData(), ContractDetailsMarketField.MARGIN_FLAGS, container);
		// The separator and margins header views inside the container are hidden each time setup
		// runs.
		container.findViewById(R.id.separator).setVisibility(View.GONE);
		container.findViewById(R.id.margins_header_container).setVisibility(View.GONE);
	}

	@Override
	public IntFlags getFlags() {
		return flags;
	}

	@Override
	public void onContentInflated() {
		// The section starts hidden; onRecordChanged shows it once the record carries a margin
		// value.
		BaseUIUtil.setVisibleOrGone(getRootView(), false);
	}

	@Override
	public void bindContent(Object content) {
		// nothing to do
	}

	@Override
	public View setTitle(String title) {
		// Builds the base title view, inflates the margin header into its extra container and
		// binds that header's info sign to the margin FAQ link.
		View rootView = super.setTitle(title);
		// add faq link
		ViewGroup titleExtra = ((ViewGroup) rootView.findViewById(R.id.sectionTitleExtraContainer));
		LayoutInflater.from(rootView.getContext()).inflate(R.layout.contract_details_section_combo_margin_header, titleExtra);
		LinksUtils.bindFaqLink(titleExtra.findViewById(R.id.infoSign), "android_margin_info");
		return rootView;
	}
}
