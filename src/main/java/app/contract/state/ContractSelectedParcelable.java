/*
 * Wraps a QuotePersistentItem as the selected contract, with an optional conid and exchange, so it
 * can pass between screens as a Parcelable and serve as ItemInfo. Many accessors are aliases. The
 * descriptor accessors return the quote item's conidEx, and the sec-type accessors, including
 * conIdValue and getConIdValue, all return the sec type of a lazily built ContractDescription2.
 * Factory methods build the quote item from a portfolio Position or a Record, and fromBundle and
 * fromIntent read it from the "sab.gt.contractdetails.data" extra. The parcel form is the item's
 * persistent string, then conId and exchange.
 */
package app.contract.state;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.contract2.ContractDescription2;
import app.contract2.ContractDescriptor;
import app.contract2.SecType;
import app.watchlist.QuotePersistentItem;
import control.Control;
import control.ItemInfo;
import control.Record;
import portfolio.Position;
import text.CoreUtils;

import java.util.Objects;

public class ContractSelectedParcelable implements Parcelable, ItemInfo {

  public final QuotePersistentItem quoteItem;
  public String conId;
  public String exchange;
  /**
   * Built on the first getQuote call and reused afterwards; it is not written to the parcel, so a
   * restored instance rebuilds it.
   */
  public ContractDescription2 quote;

  public ContractSelectedParcelable(QuotePersistentItem quoteItem, String conId, String exchange){
    this.quoteItem = quoteItem;
    this.conId = conId;
    this.exchange = exchange;
  }

  public ContractSelectedParcelable(QuotePersistentItem quoteItem, String conId){
    this(quoteItem, conId, null);
  }

  public ContractSelectedParcelable(QuotePersistentItem quoteItem){
    this(quoteItem, null);
  }

  public String getLabel() {
    return quoteItem.getConIdExText();
  }

  public ContractDescriptor getSymbol() {
    return quoteItem.getConIdEx();
  }

  public ContractDescription2 getQuote() {
    if (quote == null) {
      final String listingNameValue = quoteItem.getListingNameValue();
      // When the quote item has no listing name, the underlying is used as the listing name
      // instead.
      final String listingName = !CoreUtils.isNotEmpty(listingNameValue)
          ? quoteItem.getUnderlying()
          : listingNameValue;
      quote = new ContractDescription2(
          listingName,
          quoteItem.getDescription1(),
          quoteItem.getDescription2(),
          quoteItem.getTradeClass(),
          quoteItem.getSourceLabel(),
          quoteItem.getSecType(),
          quoteItem.getDescription3(),
          quoteItem.getDescription4(),
          quoteItem.getLocalSymbol(),
          quoteItem.getConIdEx(),
          quoteItem.getCategory(),
          quoteItem.isHidden(),
          quoteItem.isEnabled());
    }
    return quote;
  }

  /** The conidEx descriptor (conId@exchange) of the selected contract. */
  public ContractDescriptor conidEx() {
    return getSymbol();
  }

  /** The conidEx descriptor as text. */
  public String conidExString() {
    return getLabel();
  }

  public String conidExchange() {
    return getLabel();
  }

  public String getConidEx() {
    return getLabel();
  }

  /** The contract key (conidEx text) the contract details screens build their descriptors from. */
  public String getContractKey() {
    return getLabel();
  }

  /** The sec type code of the selected contract. */
  public String secType() {
    return getCode();
  }

  public String getSecType() {
    return getCode();
  }

  public String getSecTypeCode() {
    return getCode();
  }

  /** Same as secType (callers pass it where the sec type code goes, and compare it with SecType codes). */
  public String conIdValue() {
    return getCode();
  }

  /** Same as secType. */
  public String getConIdValue() {
    return getCode();
  }

  public ContractDescription2 description() {
    return getQuote();
  }

  /** The selected contract as its quote item (what the watchlist screens take). */
  public QuotePersistentItem contract() {
    return quoteItem;
  }

  public QuotePersistentItem toQuoteItem() {
    return quoteItem;
  }

  public Record getRecord(){
    // Looks up the record by the target descriptor and by the SecType parsed from the sec type
    // code.
    return Control.getInstance().getRecordWithFlags(getTarget(), SecType.fromCode(getCode()), "0");
  }

  public String getExchange() {
    return exchange;
  }

  public String getConId() {
    return conId;
  }

  @NonNull
  public QuotePersistentItem getQuoteItem() {
    return quoteItem;
  }

  @NonNull
  public static ContractSelectedParcelable fromPortfolioItem(@NonNull Position position) {
    final QuotePersistentItem quoteItem =
        new QuotePersistentItem.QuotePersistentItemBuilder(new ContractDescriptor(position.getConidEx()))
            .withUnderlying(position.getUnderlying())
            .withCategory(position.getCategory())
            .withSecType(position.getSecType())
            .withDataLabel(position.getDataLabel())
            .withListingName(position.getUnderlying())
            .withDescriptions(position.getDescription1(), position.getDescription2(), position.getDescription3(),
                position.getDescription4())
            .withTradeClass(position.getTradeClass())
            .withExpiryLabel(position.getExpiryLabel())
            .withLocalSymbol(position.getLocalSymbol())
            .withHidden(position.isFlagged())
            .build();

    // For a child position, the conid is the parent's conid and the exchange slot receives the
    // parent's conidEx. For a top-level position, the conid is its own and the exchange is null.
    return new ContractSelectedParcelable(
        quoteItem,
        position.isChild() ? position.getParent().getConid() : position.getConid(),
        position.isChild() ? position.getParent().getConidEx() : null
    );
  }

  @NonNull
  public static ContractSelectedParcelable fromRecord(Record record) {
    return fromRecordWithSymbol(record, null);
  }

  @NonNull
  public static ContractSelectedParcelable fromRecordWithSymbol(Record record, ContractDescriptor symbol) {
    final QuotePersistentItem quoteItem =
        new QuotePersistentItem.QuotePersistentItemBuilder(ContractDescriptor.isEmpty(symbol) ? new ContractDescriptor(record.getConIdEx()) : symbol)
            .withUnderlying(record.getUnderlying())
            .withCategory(record.getCategory())
            .withSecType(record.getSecType())
            .withDataLabel(record.getDataLabel())
            .withListingName(record.getUnderlying())
            .withDescriptions(record.getDescription1(), record.getDescription2(), record.getDescription3(),
                record.getDescription4())
            .withTradeClass(record.getTradeClass())
            .withSourceLabel(record.getSourceLabel())
            .withEnabled(record.hasSecondaryFlag())
            .withExpiryLabel(record.getExpiryLabel())
            .withLocalSymbol(record.getLocalSymbol())
            .withHidden(record.isHidden())
            .build();

    return new ContractSelectedParcelable(quoteItem);
  }

  @Nullable
  public static ContractSelectedParcelable fromBundle(@NonNull Bundle bundle) {
    // Returns null when the bundle holds no value under this key; fromBundleNonNull turns that
    // case into a NullPointerException.
    return bundle.getParcelable("sab.gt.contractdetails.data");
  }

  @NonNull
  public static ContractSelectedParcelable fromIntent(@NonNull Intent intent) {
    final Bundle extras = intent.getExtras();
    return fromBundle(extras);
  }


  @NonNull
  public static ContractSelectedParcelable fromBundleNonNull(@NonNull Bundle bundle){
    return Objects.requireNonNull(fromBundle(bundle));
  }

  @NonNull
  public static ContractSelectedParcelable fromIntentNonNull(@NonNull Intent intent) {
    final Bundle extras = intent.getExtras();
    return fromBundleNonNull(extras);
  }


  @NonNull
  @Override
  public String toString() {
    return "ContractSelectedParcelable[quoteItem=" + quoteItem + "]";
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order, persistent string then conId then exchange, must match the Parcel
    // constructor; null fields are written as empty strings.
    dest.writeString(quoteItem.toPersistentString());
    dest.writeString(CoreUtils.nullToEmpty(conId));
    dest.writeString(CoreUtils.nullToEmpty(exchange));
  }

  public ContractSelectedParcelable(Parcel parcel) {
    quoteItem = new QuotePersistentItem(parcel.readString());
    // Nulls written out come back as "", so a round trip turns a null conId or exchange into an
    // empty string.
    conId = CoreUtils.nullToEmpty(parcel.readString());
    exchange = CoreUtils.nullToEmpty(parcel.readString());
  }

  public static final Parcelable.Creator<ContractSelectedParcelable> CREATOR = new Creator<ContractSelectedParcelable>() {
    @Override
    public ContractSelectedParcelable createFromParcel(Parcel source) {
      return new ContractSelectedParcelable(source);
    }

    @Override
    public ContractSelectedParcelable[] newArray(int size) {
      return new ContractSelectedParcelable[size];
    }
  };

  @NonNull
  @Override
  public String getName() {
    // The name is the conid: it may be null on a freshly built instance and "" after a parcel
    // round trip.
    return getConId();
  }

  @Override
  public ContractDescriptor getTarget() {
    return getSymbol();
  }

  @Override
  public String getCode() {
    return getQuote().getSecType();
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
