package app.shared.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import app.compat.AndroidResources;
import app.contract2.SecType;
import app.strings.UiStrings;
import control.AllowedFeatures;
import control.Control;
import control.Record;
import orders.OrderRecord2;
import text.CoreUtils;
import res.StringIds;
import utils.FeaturesHelper;
import utils.MessageUtils;

/**
 * This util class contains order related policy checks and formatting helpers.
 */
public abstract class OrderPolicy
{

  public static boolean isFeatureRestricted()
  {
    // && binds tighter than ||, so any non-mobile build is restricted regardless of the feature
    // flag.
    return !Control.isMobileBuild() || FeaturesHelper.getInstance().isRestrictionEnabled() && !Control.getInstance().getAccountInfo().isLite();
  }
  public static boolean isMobileOnly()
  {
    return !Control.isMobileBuild();
  }
  /**
   * Formats an amount with its currency, then applies {@link CoreUtils#sanitize(String)}:
   * <ul>
   * <li> USD / $ amounts get a "$" placed after any leading + or - sign
   * <li> other currencies are appended after a space
   * </ul>
   * 
   * @param amount
   *          The amount to format
   * @param values
   *          The currency
   * @return the formatted amount
   */
  public static String formatAmountWithCurrency( String amount, String values )
  {
    if( CoreUtils.isNotBlank( amount ) && CoreUtils.isNotBlank( values ) )
    {
      if( !"USD".equals( values ) && !"$".equals( values ) )
      {
        amount = amount + " " + values;
      }
      else if( amount.charAt( 0 ) == '+' || amount.charAt( 0 ) == '-' )
      {
        // For example, "-5" becomes "-$5": the dollar sign goes after the sign.
        amount = amount.charAt( 0 ) + "$" + amount.substring( 1 );
      }
      else
      {
        amount = "$" + amount;
      }
    }

    return CoreUtils.sanitize( amount );
  }
  public static boolean isMobileOnlyAccount()
  {
    return !Control.isMobileBuild();
  }

  /**
   * Checks whether record is eligible.
   * 
   * @param record
   *          the record
   * @return true, if record is eligible; false, otherwise
   */
  public static boolean isRecordEligible( final Record record )
  {
    // A null record is never eligible.
    return ( record != null ) ? checkEligibility( record.isRouted(),
                                                  record.getExchange(), record.getSecType(),
                                                  record.getCurrency(), record.getPaxosName(), record.getBookName(),
                                                  record.getContractInfo().isBag() ) : false;
  }

  public static boolean checkEligibility( Boolean routed, String exchange, String secType, String currency, String ptsIssuerAlias, String bookName, boolean isBag )
  {
    boolean res = false;
    if( CoreUtils.isNotBlank( exchange ) &&
        !SecType.FOREX.getCode().equals( secType ) &&
        !SecType.INDEX.getCode().equals( secType ) &&
        !"SMART".equals( exchange ) &&
        !isBag &&
        CoreUtils.isEmpty( ptsIssuerAlias ) )
    {
      if( Control.getInstance().getCacheManager().isEligibilityOverridden()
          || CoreUtils.isNotBlank( bookName )
          || !MessageUtils.boolOrDefault( routed, true )
          || ( currency != null && !"USD".equals( currency ) ) )
      {
        res = true;
      }
    }

    return res;
  }

  /**
   * Performs eligibility checks on the given order.
   *
   * @param record the order to check eligibility of
   * @return true if the order is eligible, false otherwise
   */
  public static boolean isOrderEligible( final OrderRecord2 record )
  {
    return ( record != null ) ? checkEligibility( record.isRouted(),
            record.getDisplayName(), record.getMarket(),
            record.getAccountId(), record.getPlatform(), record.getBookName(), SecType.isBagType( SecType.fromCode( record.getMarket() ) ) ) : false;
  }

  /**
   * Combines two strings as a {@link SpannableStringBuilder}, separated by a space, with the
   * second string shown in a smaller relative size.
   *
   * @param firstPart the first string to use
   * @param secondPart the second string to use
   * @return the {@link SpannableStringBuilder} with the second string in relative size of 0.7 or 0.5 (to the first string)
   */
  public static CharSequence combineWithSmallSecondPart( final Context context, final CharSequence firstPart,
                                                         final CharSequence secondPart )
  {
    final SpannableStringBuilder spanUnder = new SpannableStringBuilder( MessageUtils.nullToEmpty( firstPart ) );
    spanUnder.append( " " ).append( MessageUtils.nullToEmpty( secondPart ) );
    // reduce the size of the second string
    float reduceSecondPart = AllowedFeatures.isImpactOnly() ? .7f : .5f;
    // The span starts right after firstPart, so the separating space is reduced too. With "AB" and
    // "cd", the span covers 2 to 5.
    spanUnder.setSpan( new RelativeSizeSpan( reduceSecondPart ),
            MessageUtils.nullToEmpty( firstPart ).length(), spanUnder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

    return spanUnder;
  }

  public static String getCompanyDisclaimer()
  {
    return !Control.isMobileBuild() ?
                    AndroidResources.getStringWithArgs( StringIds.company_disclaimer,
                                                        "${mobileTws}",
                                                        "${companyName}" ) :
                    UiStrings.expandTemplate( "${mobileTws}" );

  }
}
