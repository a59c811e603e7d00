package app.contract2;

import static app.contract2.SecType.BAG;
import static app.contract2.SecType.CRYPTO;
import static app.contract2.SecType.FOREX;
import static app.contract2.SecType.FUND;
import static app.contract2.SecType.FUTURES;
import static app.contract2.SecType.FUTURES_OPTIONS;
import static app.contract2.SecType.INDEX;
import static app.contract2.SecType.OPTIONS;
import static app.contract2.SecType.SBL;
import static app.contract2.SecType.STOCK;
import static app.contract2.SecType.WARRANT;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import control.AccountState;
import control.Record;

import app.shared.util.BaseUIUtil;

import text.CoreUtils;
import utils.MessageUtils;

/**
 * Immutable description of one contract. The display description is computed once in the
 * constructor.
 */
public class ContractDescription2
{
   private final ContractDescriptor m_conidEx;
   private final String m_symbol;
   private final String m_description;
   private final String m_category;
   private final String m_sector;
   private final String m_industry;
   private final String m_details;
   private final String m_secType;
   private final String m_exchange;
   private final String m_primaryExchange;
   private final boolean m_eventTrader;
   private final boolean m_isAvailable;
   private final String m_displayName;
   private final String m_availComboTypes;   // only used by toString()

   public ContractDescription2( String symbol, String description, String category, String exchange,
      String primaryExchange, String secType, String industry, String details, String availComboTypes,
      ContractDescriptor contractDescriptor, String displayName, boolean eventTrader, boolean isAvailable )
   {
      m_symbol = symbol;
      m_category = description;
      m_sector = category;
      m_conidEx = contractDescriptor;
      // composeDescription() reads m_conidEx, so it is assigned first
      m_description = composeDescription( symbol, description, category, secType, details, eventTrader);
      m_secType = secType;
      m_exchange = exchange;
      m_primaryExchange = primaryExchange;
      m_availComboTypes = availComboTypes;
      m_displayName = displayName;
      m_details = details;
      m_industry = industry;
      m_eventTrader = eventTrader;
      m_isAvailable = isAvailable;
   }

   public String getDisplayName()
   {
      return m_displayName;
   }

   /** The header label: the symbol, else the display name (the quote item's category slot: CATEGORY or a company name). */
   public String getDisplayLabel()
   {
      return m_symbol != null && !m_symbol.isEmpty() ? m_symbol : m_displayName;
   }

   public ContractDescriptor getConidEx()
   {
      return m_conidEx;
   }

   public String getDescription()
   {
      return m_description;
   }

   public String getCategory()
   {
      return m_category;
   }

   public String getSector()
   {
      return m_sector;
   }

   public String getIndustry()
   {
      return m_industry;
   }

   public String getDetails()
   {
      return m_details;
   }

   public String getPrimaryExchange()
   {
      return m_primaryExchange;
   }

   /**
    * When line2 and line3 are both null, this returns plain sanitized line1 with no span.
    * Otherwise the text after line1 is drawn at 80% size. Example: "AAPL", "NASDAQ", null gives
    * "AAPL NASDAQ", with the span on characters 4 to 11.
    */
   public static CharSequence buildStyledDescription( String line1, String line2, String line3 )
   {
      if ( line2 == null && line3 == null )
         return CoreUtils.sanitize( line1 );
      StringBuilder cs = new StringBuilder();
      final String prix = CoreUtils.sanitize( line1 );
      cs.append( prix );
      if ( CoreUtils.isNotEmpty( line2 ) )
         cs.append( " " ).append( line2 );
      if ( CoreUtils.isNotEmpty( line3 ) )
         cs.append( " " ).append( line3 );
      SpannableString str = new SpannableString( cs );
      // An empty line2 and line3 give a zero-length span.
      str.setSpan( new RelativeSizeSpan( 0.8f ), prix.length(), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
      return str;
   }

   public final String composeDescription( String symbol, String category, String industry, String secType, String details, boolean eventTrader)
   {
      return buildShortDescription( m_conidEx, secType, symbol, category, industry, details, eventTrader).toString();
   }

  /**
   * Builds a description CharSequence based on security type and available data.
   *
   * @param conidEx Contract descriptor (may be null). A descriptor with legs is handled like a BAG/spread.
   * @param secType Security type code
   * @param symbol Display symbol
   * @param name Company name/description to display
   * @param category Category/Exchange/Expiry depending on security type
   * @param industry Industry info (may be null or empty)
   * @param presetDescription Description returned when no other branch replaces it
   * @param isEventTrader EventTrader mode flag
   * @return Formatted description as CharSequence
   */
  public static CharSequence buildDescription(ContractDescriptor conidEx,
                                               String secType,
                                               String symbol,
                                               String name,
                                               String category,
                                               String industry,
                                               String presetDescription,
                                               boolean isEventTrader)
  {
    // Branch order matters: event trader mode wins over the spread check, and the spread check
    // wins over sec type.
    SecType type = SecType.fromCode(secType);

    CharSequence description = presetDescription;

    if (isEventTrader)
    {
      // EventTrader mode: build "Symbol Category Industry" unless a description is already given
      if (!CoreUtils.isNotEmpty(presetDescription))
         description = buildStyledDescription(symbol, category, industry);
    }
    else if (type == BAG || (conidEx != null && conidEx.hasLegs()))
    {
      // Spread/Bag: name followed by industry
      description = buildStyledDescription(name, null, industry);
    }
    else if (type == STOCK || type == SBL || type == INDEX || type == CRYPTO)
    {
      // Stock/SBL/Index/Crypto
      String fs = CoreUtils.isNotEmpty(name) ? name : symbol;
      // Use name if it is not empty, otherwise use symbol
      description = fs;
    }
    else if (type == FUTURES)
    {
      // The futures layout is chosen by a cache manager setting read at call time.
      if (control.Control.getInstance().getCacheManager().useFuturesLabel())
      {
        // Category (or symbol when empty), then name, then industry
        String firstField = CoreUtils.isNotEmpty(category) ? category : symbol;
        description = buildStyledDescription(firstField, name, industry);
      }
      else
      {
        description = name;
      }
    }
    else if (type == OPTIONS || type == FUTURES_OPTIONS || type == WARRANT || type == FOREX)
    {
      // Options/FuturesOptions/Warrants/Forex
      description = buildStyledDescription(name, category, industry);
    }
    else
    {
      // Other: name first, then category, then industry
      description = buildStyledDescription(name, category, industry);
    }
    // A null name or description becomes an empty string.
    return MessageUtils.nullToEmpty(description);
  }

  /**
   * Same as buildDescription without a preset description.
   */
  public static CharSequence buildShortDescription(ContractDescriptor conidEx,
                                                     String secType,
                                                     String symbol,
                                                     String name,
                                                     String category,
                                                     String industry,
                                                     boolean isEventTrader)
  {
    return buildDescription(conidEx, secType, symbol, name, category, industry, null, isEventTrader);
  }

   public static String describeRecord( Record rec )
   {
      ContractDetails cd = rec.getContractDetails();
      final String desc = rec.getFallbackSymbol();
      // The display symbol comes from contract details when they exist. Otherwise the fallback
      // symbol serves as both symbol and name.
      CharSequence cs = BaseUIUtil.bidiWrapDefault( buildShortDescription( rec.getContractDescriptor(), rec.getSecType(), cd != null ? cd.getDisplaySymbol() : desc,
         desc, rec.getCategoryText(), rec.getIndustryText(), rec.isEventTrader() ) );
      return cs.toString();
   }

   public String getTradingLabel()
   {
      return AccountState.pickValid( m_conidEx != null ? m_conidEx.getSymbol() : null, m_exchange );
   }

   public boolean isSupportedType()
   {
      // True only for bond or bill sec types.
      return SecType.isBondOrBill( SecType.fromCode( m_secType ) );
   }

   public boolean isForex()
   {
      return FOREX.equals( SecType.fromCode( m_secType ) );
   }

  /**
   * True for a BAG sec type, or for any type whose descriptor has legs.
   */
  public boolean isSpread() {
    if (!BAG.equals(SecType.fromCode( m_secType ))) {
      ContractDescriptor conidEx = m_conidEx;
      if (conidEx == null || !conidEx.hasLegs()) {
        return false;
      }
    }
    return true;
  }

  public boolean isCrypto()
  {
     return CRYPTO.equals( SecType.fromCode( m_secType ) );
  }

   public boolean isEventTrader()
   {
      return m_eventTrader;
   }

  public boolean isFund()
  {
     return FUND.equals(SecType.fromCode( m_secType ) );
  }

   @Override
   public String toString()
   {
      return "Symbol: " + m_symbol + " ConidEx: " + m_conidEx + " Exchange: " + m_exchange
         + " SecType: " + m_secType
         + " Description: " + m_description + ", " + m_category + ", " + m_sector
         + ", " + m_industry + ", " + m_details + " Avail combo types: " + m_availComboTypes
         + " EventTrader: " + m_eventTrader;
   }

   public boolean isFutures()
   {
      return FUTURES.equals( SecType.fromCode( m_secType ) );
   }

   public String getExchange()
   {
      return m_exchange;
   }

   public String getSecType()
   {
      return m_secType;
   }

   public String getSymbol()
   {
      return m_symbol;
   }

   public String symbol()
   {
      return m_symbol;
   }

   /** The sec type code (callers name it secTypeCode, typeCode or type). */
   public String secTypeCode()
   {
      return m_secType;
   }

   public String typeCode()
   {
      return m_secType;
   }

   public String getType()
   {
      return m_secType;
   }

   public ContractDescriptor getDescriptor()
   {
      return getConidEx();
   }

   /** The contract's descriptor (conidEx). */
   public ContractDescriptor getContract()
   {
      return m_conidEx;
   }

   /** The contract key: the conidEx text (null without a descriptor). */
   public String key()
   {
      return m_conidEx != null ? m_conidEx.conIdExchange() : null;
   }

   /** The derivative's expiry, as its descriptor carries it. */
   public String expiry()
   {
      return m_conidEx != null ? m_conidEx.getExpiry() : null;
   }

   /** Whether market data (a price) is available for the contract. */
   public boolean isPriceAvailable()
   {
      return m_isAvailable;
   }

   /** A synthetic contract is one built from legs (a spread). */
   public boolean isSynthetic()
   {
      return isSpread();
   }

   public boolean isAvailableFlag()
   {
      return m_isAvailable;
   }
}
