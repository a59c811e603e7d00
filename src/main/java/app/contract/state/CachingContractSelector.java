/*
 * A ContractSelector that caches search results in a Hashtable, keyed by text built from each
 * request. cacheKey chooses the key parts depending on usesJsonRequest, and joinKeyParts joins
 * them. A ContractCacheEntry holds the primary and secondary result vectors, aliases and lazily
 * created sub groups. groupByCategory buckets results into ContractListItem lists by listing
 * exchange code. trimCache drops everything once the cache passes 100 entries, and copyStateTo
 * hands the same table to another selector.
 */
package app.contract.state;

import app.compat.AndroidResources;
import app.contract2.ContractDescription;
import app.contract2.ContractRequestBuilder;
import app.contract2.SecType;
import contract.ContractSelector;
import res.StringIds;
import text.CoreUtils;
import utils.ObjectVector;
import utils.StringHelper;

import java.util.Hashtable;

public abstract class CachingContractSelector extends ContractSelector {
  public Hashtable cache;

  public CachingContractSelector() {
    super();
    cache = new Hashtable();
  }

  /**
   * One cached search result: the primary and secondary vectors, plus alias and sub-group lookups
   * by key.
   */
  public static class ContractCacheEntry {

    /**
     * Left null until the first putSubGroup, which is why removeSubGroup and getSubGroup check for
     * null.
     */
    public Hashtable subGroups;
    public Hashtable aliases;
    public ObjectVector primary;
    public ObjectVector secondary;

    public ContractCacheEntry(ObjectVector primary, ObjectVector secondary) {
      aliases = new Hashtable();
      this.primary = primary;
      this.secondary = secondary;
    }

    public String getAlias(String key) {
      String alias = null;
      if (CoreUtils.isNotEmpty(key)) {
        alias = (String) aliases.get(key);
      }
      return alias;
    }

    public void putAlias(String key, String alias) {
      // An empty key or an empty alias is silently ignored, so getAlias for that key keeps
      // returning null.
      if (CoreUtils.isNotEmpty(key) && CoreUtils.isNotEmpty(alias)) {
        aliases.put(key, alias);
      }
    }

    public Object removeSubGroup(String key) {
      return (subGroups == null) ? null : subGroups.remove(key);
    }

    public void putSubGroup(String key, Hashtable subGroup) {
      if (subGroups == null) {
        subGroups = new Hashtable();
      }
      subGroups.put(key, subGroup);
    }

    public Hashtable getSubGroup(String key) {
      return (subGroups == null) ? null : ((Hashtable) subGroups.get(key));
    }

    public ObjectVector getPrimary() {
      return primary;
    }

    public ObjectVector getSecondary() {
      return secondary;
    }
  }

  public static class ContractListItem {

    public ContractDescription item;

    public ContractListItem(ContractDescription item) {
      this.item = item;
    }

    public ContractDescription getItem() {
      return item;
    }

    @Override
    public String toString() {
      // A null item shows the NO_CONTRACT string. Otherwise the description and the listing
      // exchange are joined with a space, for example "Apple Inc" and "NASDAQ" give "Apple Inc
      // NASDAQ", or whichever one is non-empty is used alone. The record-separator replacement
      // runs only when the item has a local symbol.
      String text;
      if (item == null) {
        text = AndroidResources.getString(StringIds.NO_CONTRACT);
      } else {
        text = item.getDescription();
        String exchange = item.getListingExchange();
        if (CoreUtils.isEmpty(text)) {
          text = exchange;
        } else if (!CoreUtils.isEmpty(exchange)) {
          text = StringHelper.concat3(text, " ", exchange);
        }
        if (CoreUtils.isNotEmpty(item.getLocalSymbol())) {
          text = StringHelper.replaceRecordSeparator(text);
        }
      }
      return text;
    }
  }

  @Override
  public void onStatusChanged(int d) {
  }

  public void clearCache() {
    cache.clear();
  }

  public final String cacheKey(ContractRequestBuilder msg) {
    final String key;
    // In JSON mode the key is the request JSON text plus the last trade date; otherwise it is the
    // account plus the exchange.
    if (usesJsonRequest()) {
      String request = (msg.getJson() == null) ? "" : msg.getJson().toString();
      String expiration = msg.getLastTradeDate();
      key = joinKeyParts(request, expiration);
    } else {
      String symbol = msg.getAccount();
      String exchange = msg.getExchange();
      key = joinKeyParts(symbol, exchange);
    }
    return key;
  }

  public ContractCacheEntry getCached(ContractRequestBuilder msg) {
    String key = cacheKey(msg);
    return (ContractCacheEntry) cache.get(key);
  }

  public void putCached(ContractRequestBuilder msg, ContractCacheEntry result) {
    String key = cacheKey(msg);
    cache.put(key, result);
  }

  /**
   * Put together a series of strings as parts of a single cache key.
   *
   * @param parts Parts to combine into cache key
   * @return Cache key
   */
  public static String joinKeyParts(String... parts) {
    // Null parts are skipped, and a separator is added only once the result is non-empty. So
    // ("AAPL", null, "SMART") gives "AAPL_SMART", while ("", "X") gives "X" because the empty
    // leading part adds no separator.
    String result = "";
    for (String part : parts) {
      if (part != null) {
        if (!CoreUtils.isEmpty(result)) {
          result = result + "_";  //separator
        }
        result = result + part;
      }
    }
    return result;
  }

  public void removeCached(String constraint, String account) {
    String key = joinKeyParts(constraint, account);
    cache.remove(key);
  }

  public static Hashtable groupByCategory(ObjectVector resultsItems) {
    Hashtable itemGroups = new Hashtable();
    int itemCount = resultsItems.size();
    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
      ContractDescription item = (ContractDescription) resultsItems.get(itemIndex);
      String category = item.getListingExchangeCode();
      SecType secType = item.getSecType();
      // Items with no exchange code, and every bond and bill, go into the "" category regardless
      // of their exchange.
      if (category == null || CoreUtils.objectsEqual(SecType.BOND, secType) || CoreUtils.objectsEqual(SecType.BILL,
          secType)) {
        category = "";
      }
      ObjectVector group = (ObjectVector) itemGroups.get(category);
      if (group == null) {
        group = new ObjectVector();
        itemGroups.put(category, group);
      }
      ContractListItem listItem = new ContractListItem(item);
      group.add(listItem);
    }
    return itemGroups;
  }

  // Revert to "not found" for any messages closer to that.
  public static String getSearchMessage(String searchValue) {
    // Only these two exact strings map to the NOT_FOUND text; any other value is formatted into
    // SEARCH_RESULT_FORMAT.
    return (!"No symbol found".equals(searchValue) && !"No Contracts found".equals(searchValue))
        ? AndroidResources.getFormattedString(StringIds.SEARCH_RESULT_FORMAT, searchValue)
        : AndroidResources.getString(StringIds.NOT_FOUND);
  }

  public void trimCache() {
    // Past 100 entries, the whole cache is cleared rather than only some entries.
    if (cache.size() > 100) {
      clearCache();
    }
  }

  public void copyStateTo(CachingContractSelector contractList) {
    super.copyTo(contractList);
    // The same Hashtable instance is shared, so later changes to either selector's cache show in
    // both.
    contractList.cache = cache;
  }
}
