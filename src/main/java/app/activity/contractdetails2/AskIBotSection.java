/*
 * Shows a contract-details section, inflated from the ask_ibot layout, that invites the user to
 * ask IBot about the contract. Once its content is inflated, it hides the row title, fills the
 * label with the formatted contract name and sets a four-line prompt. It also wires the link to
 * AskIbotLauncher with the host's activity and record under the source name QuoteDetails.
 */
package app.activity.contractdetails2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import sab.gt.app.R;

import app.compat.AndroidResources;
import app.contract2.ContractDescription2;
import app.shared.persistent.CdSectionWrapperId;
import app.shared.util.ContractUiUtils;
import app.ibot.AskIbotLauncher;
import text.CoreUtils;

public class AskIBotSection extends BaseCdSectionWrapper
{
   /**
    * Null until onContentInflated looks it up, so setInfoText does nothing before then.
    */
   public TextView infoLabel;
   public static final CdSectionWrapperId SECTION_TYPE = CdSectionWrapperId.IBOT;
   public AskIBotSection(ContractDetailsHost host, ViewGroup container, ContractDescription2 contract)
   {
         super(SECTION_TYPE.getSectionId(), container, host, contract, R.layout.ask_ibot_layout, SECTION_TYPE.getCaptionResId());
   }

   public void setInfoText(CharSequence infoText)
   {
      if( infoLabel != null && !CoreUtils.objectsEqual( infoLabel.getText(), infoText.toString() )) {
         // The string resource is a format pattern, and infoText fills its placeholder.
         infoLabel.setText(String.format(AndroidResources.getString( R.string.GET_MORE_INFO_FROM_IBOT ), infoText));
      }
   }

   @Override
   public void bindContent(Object data)
   {

   }

   @Override public void onContentInflated()
   {
      getRootView().findViewById(R.id.iBotRowTitle).setVisibility( View.GONE );
      infoLabel = getRootView().findViewById(R.id.iBotRowLabel);
      // Runs only after infoLabel is assigned; called earlier, setInfoText would find it null and
      // skip.
      setInfoText(ContractUiUtils.formatContractName(getData()));

      TextView advOptions = getRootView().findViewById(R.id.iBotAdvOptions);
      advOptions.setText(R.string.MORE_MKT_DATA_ON_IBOT);
      advOptions.setLines(4);

      getRootView().findViewById(R.id.askIBotLink).setOnClickListener( new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            AskIbotLauncher.launch( getHost().activity(), "QuoteDetails", getHost().record(), null );
         }
      } );
   }
}
