/*
 * Parses an account summary response into two views, and all parsing happens in the constructor.
 * The first is a table of item lists built from the repeated item tags in the message text. The
 * second is a list of AccountEntry records zipped by position from three separator-joined fields
 * of ids, aliases and entry types.
 */
package account;

import com.connection.fix.FixUtils;

import fix.message.ActionContext;
import fix.message.ApiMessage;
import fix.message.MessageUtil;
import fix.message.TagValue;
import fix.tag.FieldTags;

import text.CoreUtils;

import utils.ObjectVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class AccountSummaryResponse
{
	public final ObjectVector table = new ObjectVector();
	public final List<AccountEntry> entries = new ArrayList<>();
	public final String name;
	
	public AccountSummaryResponse (ActionContext response)
	{
		name = FieldTags.NAME.extract(response.getParsed());

        ApiMessage current = null;
        AccountItemList list = null;
		
		// Splits the raw text into groups, each opened by an ITEM_START or ITEM_VALUE tag.
		ObjectVector lists = MessageUtil.splitByTags(new int[] {FieldTags.ITEM_START.getTagNumber(), FieldTags.ITEM_VALUE.getTagNumber()}, response.getText (), false);
		for (int i = 0, iSize = lists.size (); i < iSize; i++)
		{
			Vector<TagValue> fields = (Vector<TagValue>) lists.elementAt(i);
			for (int j = 0, jSize = fields.size(); j < jSize; j++)
			{
				TagValue VTagValue = fields.elementAt(j);
				int tag = VTagValue.getTag();
				
				FieldTags.ActionKey key = FieldTags.actionKeyOf(tag);
				// An ITEM_START opens a new list, which also receives the following fields until
				// an ITEM_VALUE arrives.
				if (key == FieldTags.ITEM_START)
				{
					current = list = new AccountItemList();
					table.addElement(list);
				} else if (key == FieldTags.ITEM_VALUE)
				{
					// An ITEM_VALUE opens a new item in the latest list. If no list has been
					// opened yet, the item is built but stored nowhere.
					current = new ApiMessage("");
					if (list != null)
					{
						list.addItem(current);
					}
				}
				// Every field, including the opening tag, is copied into the current list or item.
				// Fields seen before the first ITEM_START or ITEM_VALUE are dropped.
				if (current != null)
				{
					current.addField(key.parse(VTagValue.getValue()));
				}
			}
		}
		
		String accountsValue = FieldTags.ACCOUNT_IDS.extract(response.getParsed());

        accountsValue  = CoreUtils.sanitize(accountsValue);

        String sepCode = FixUtils.recordSeparator;
		// String.split drops trailing empty pieces, so a trailing separator adds no extra account.
		List<String> accountList = new ArrayList<>(Arrays.asList(accountsValue.split(sepCode)));

		String fnValue = FieldTags.TEXT_FIELD.extract(response.getParsed());
        fnValue = CoreUtils.sanitize(fnValue);
		List<String> fnList = new ArrayList<>(Arrays.asList(fnValue.split(sepCode)));
		
		String ctypeValue = FieldTags.ENTRY_TYPES.extract(response.getParsed());
        ctypeValue = CoreUtils.sanitize(ctypeValue);
		List<String> cTypeList = new ArrayList<>(Arrays.asList(ctypeValue.split(sepCode)));
		
		// The three lists are matched by index, and a missing alias or type becomes null. Example:
		// ids A<sep><sep>B with aliases x<sep>y<sep>z give entries (A, x) and (B, z), since the
		// empty id at index 1 is skipped but still uses up alias y.
		for (int i = 0; i < accountList.size(); i++) {
			String aliasValue = (fnList.size() > i) ? fnList.get(i) : null;
			String entryValue = (cTypeList.size() > i) ? cTypeList.get(i) : null;
			String accountValue = accountList.get(i);
			if (!CoreUtils.isNotEmpty(accountValue)) {
				continue;
			}
			entries.add(new AccountEntry(accountValue, aliasValue, entryValue));
		}
	}
	
	public String getName ()
	{
		return name;
	}
	
	public List<AccountEntry> getEntries ()
	{
		return entries;
	}
	
	public static class AccountEntry
	{
		public final String accountId;
		public final String accountAlias;
		public final String entryType;
		
		public AccountEntry (String accountId, String accountAlias, String entryType)
		{
			this.accountId = accountId;
			this.accountAlias = accountAlias;
			this.entryType = entryType;
		}
		
		public String getAccountId ()
		{
			return accountId;
		}

		public String getAccountAlias() {
			return accountAlias;
		}
	}
	
	public ObjectVector getTable ()
	{
		return table;
	}
}
