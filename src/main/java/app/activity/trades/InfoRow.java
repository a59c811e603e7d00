/*
 * Holds one immutable name/value row for InfoTable, filled from a mutable InfoRowBuilder. The
 * builder takes the text, display text, privacy mode and blur flag up front, and the highlight,
 * click id and liquidation flag through chained setters. The InfoRow constructor copies every
 * builder field once, so changes made to the builder afterwards do not reach a row that is already
 * built.
 */
package app.activity.trades;

import app.shared.ui.component.PrivacyDisplayMode;

public class InfoRow extends InfoTable.InfoRowBase
{
  /**
   * When this is non-null, InfoCell makes the row clickable and passes this value to
   * Activity.showDialog; when it is null, the row has no click action.
   */
  public final Integer infoValue;
  public final CharSequence displayText;
  public final String text;
  public final boolean highlighted;
  public final PrivacyDisplayMode privacyMode;
  /**
   * When true, InfoCell wraps the display text with the default bidi wrapping before showing it.
   */
  public final boolean blurred;
  public final boolean liquidation;

  /**
   * Copies a snapshot of the builder's current values, so the builder must be fully set before the
   * row is created.
   */
  public InfoRow(InfoRowBuilder builder)
  {
    this.liquidation = builder.liquidation;
    this.text = InfoRowBuilder.getText(builder);
    this.displayText = InfoRowBuilder.getDisplayText(builder);
    this.privacyMode = InfoRowBuilder.getPrivacyMode(builder);
    this.blurred = InfoRowBuilder.isBlurred(builder);
    this.highlighted = InfoRowBuilder.isHighlighted(builder);
    this.infoValue = InfoRowBuilder.getInfoValue(builder);
  }

  /**
   * Gives the same result as the constructor, for example InfoRow.create(new InfoRowBuilder(name,
   * value, mode, false).setHighlighted(true)).
   */
  public static InfoRow create(InfoRowBuilder text)
  {
    return new InfoRow(text);
  }

  @Override public boolean isHighlighted()
  {
    return highlighted;
  }

  public boolean isBlurred()
  {
    return blurred;
  }

  @Override public boolean isLiquidationRow()
  {
    return liquidation;
  }

  public String getText()
  {
    return text;
  }

  public PrivacyDisplayMode getPrivacyMode()
  {
    return privacyMode;
  }

  public Integer getInfoValue()
  {
    return infoValue;
  }

  public CharSequence getDisplayText()
  {
    return displayText;
  }


  /**
   * Collects the row values; fields that have no setter stay false or null unless they are set
   * before create.
   */
  public static class InfoRowBuilder
  {
    public boolean highlighted;
    public Integer infoValue;
    /** The row stands for a liquidation trade. */
    public boolean liquidation;
    public final String text;
    public final CharSequence displayText;
    public final PrivacyDisplayMode privacyMode;
    public final boolean blurred;

    public InfoRowBuilder(String text, CharSequence displayText, PrivacyDisplayMode privacyMode, boolean blurred)
    {
      super();
      this.text = text;
      this.displayText = displayText;
      this.privacyMode = privacyMode;
      this.blurred = blurred;
    }

    /**
     * The static getters read a given builder's fields for the InfoRow constructor.
     */
    public static boolean isBlurred(InfoRowBuilder builder)
    {
      return builder.blurred;
    }

    public static String getText(InfoRowBuilder builder)
    {
      return builder.text;
    }

    public static PrivacyDisplayMode getPrivacyMode(InfoRowBuilder builder)
    {
      return builder.privacyMode;
    }

    public static boolean isHighlighted(InfoRowBuilder builder)
    {
      return builder.highlighted;
    }

    public static Integer getInfoValue(InfoRowBuilder builder)
    {
      return builder.infoValue;
    }



    public static CharSequence getDisplayText(InfoRowBuilder builder)
    {
      return builder.displayText;
    }

    /**
     * Each setter returns this, so calls can be chained before the builder is passed to
     * InfoRow.create.
     */
    public InfoRowBuilder setHighlighted(boolean b)
    {
      this.highlighted = b;
      return this;
    }

    public InfoRowBuilder setInfoValue(Integer infoValue)
    {
      this.infoValue = infoValue;
      return this;
    }

    public InfoRowBuilder setLiquidation(boolean liquidation)
    {
      this.liquidation = liquidation;
      return this;
    }

  }


}
