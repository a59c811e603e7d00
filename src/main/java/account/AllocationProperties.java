/*
 * Holds per-account allocation settings: a fixed flag word with an optional default allocation
 * method, plus a separate mutable value word. applyProperties parses a list of numeric ids and,
 * when given, a list of method keys. It checks that the counts match the accounts and attaches one
 * AllocationProperties to each account by position. The hasFlagN methods test the constructor's
 * flags, while the hasBitN methods test value.
 */
package account;

import com.connection.fix.FixUtils;

import java.util.Arrays;
import java.util.List;

import text.CoreUtils;

import utils.MessageUtils;

public class AllocationProperties
{
	/**
	 * Taken from the constructor's value argument and never changed.
	 */
	public final long flags;
	/**
	 * Separate from flags: it starts at 0 and changes only through setValue, so every hasBitN
	 * returns false until then.
	 */
	public long value;
	public final AllocationMethods methods;
	
	public AllocationProperties (long value)
	{
		this (value, null);
	}
	
	public AllocationProperties (long value, AllocationMethods methods)
	{
		this.flags = value;
		this.methods = methods;
	}

    public static void applyProperties (List<? extends Account> accounts,
                                        String account_ids,
                                        String allocationMethods) {

        final Long[] accountIds = parseAccountIds(account_ids);

		// On a count mismatch nothing is applied to any account; the error is logged and the
		// method returns.
		if (accounts.size () != accountIds.length)
		{
			MessageUtils.logError ("Allocation Properties list does not match Accounts list!: " + Arrays.asList(accountIds) + "<->" + accounts);
			return;
		}

        if (CoreUtils.isNotEmpty (allocationMethods))
        {
            final AllocationMethods[] methods = parseMethods(allocationMethods);
            // The methods list gets the same all-or-nothing check. Without a methods string, the
            // else branch attaches properties whose methods are null.
            if (methods.length != accountIds.length)
			{
				MessageUtils.logError ("Default Allocation Methods list does not match Allocation Properties list!: " + Arrays.asList(methods) + "<->" + Arrays.asList(accountIds));
				return;
			}

            for (int i = 0; i < accounts.size (); i++) {

				Account account = accounts.get (i);
				// Example: ids 5<sep>9 for two accounts give account 0 flags 5 with the first
				// method and account 1 flags 9 with the second.
				AllocationProperties allocationProperties = new AllocationProperties(accountIds[i], methods[i]);
				account.setAccountDetails (allocationProperties);
			}

        } else {

            for (int i = 0; i < accounts.size (); i++)
            {
                Account account = accounts.get (i);
                AllocationProperties allocationProperties = new AllocationProperties (accountIds[i]);
                account.setAccountDetails (allocationProperties);
            }
        }
    }

    public static Long[] parseAccountIds(String account_ids) {

        // Splits on the character with code point 30. A piece that is not a long makes
        // Long.parseLong throw NumberFormatException, which propagates out of applyProperties.
        String[] str = account_ids.split (new StringBuilder().appendCodePoint(30).toString());
        Long[] values = new Long[str.length];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = Long.parseLong(str[i]);
        }
        return values;
    }

    public static AllocationMethods[] parseMethods(String allocationMethods) {

        String[] str = allocationMethods.split (FixUtils.recordSeparator);
        final AllocationMethods[] aMethods = new AllocationMethods[str.length];
        for (int i = 0; i < str.length; i++)
        {
            // Only the first character of each piece is used as the key. An empty piece makes
            // charAt throw StringIndexOutOfBoundsException.
            char aMethodChar = str[i].charAt (0);
            aMethods[i] = AllocationMethods.findByKey (aMethodChar);
        }
        return aMethods;
    }

    public void setValue (long value)
	{
		this.value = value;
	}
	
	public AllocationMethods getMethods ()
	{
		return methods;
	}
	
	public boolean hasFlag2() {

        return hasFlags(0x02L);
    }

	/**
	 * The int mask widens to long, and the test passes only when every mask bit is set in value.
	 * For example, value 6 passes hasBits(0x02) and hasBits(0x04) but not hasBits(0x01).
	 */
	public final boolean hasBits (int flag2) {

        return (value & flag2) == flag2;
    }

	public boolean hasFlag1() {

        return hasFlags(0x01L);
    }

    public boolean hasBit1 ()
	{
		return (hasBits(0x01));
	}
	
	public boolean hasBit2 ()
	{
		return (hasBits(0x02));
	}

	/**
	 * Tests the fixed flags word the same way. For example, flags 0x11 passes hasFlag1 and
	 * hasFlag16 but not hasFlag2.
	 */
	public final boolean hasFlags(long flag2) {

        return (flags & flag2) == flag2;
    }

    public boolean hasBit4 ()
	{
		return (hasBits(0x04));
	}

    public boolean hasFlag16() {

        return hasFlags(0x10L);
    }

    public boolean hasFlag8() {
        return hasFlags(0x08L);
    }

    public boolean hasFlag4() {

        return hasFlags(0x04L);
    }

    public boolean hasBit16 ()
	{
		return (hasBits(0x010));
	}
}
