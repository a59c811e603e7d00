package contract;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of contract selection for bonds: the chosen issuer/filter value, the callback of the
 * bond details request (Control.sendContractRequest) and the filter JSON (see BondFilter).
 */
public final class ContractUtils {

	private ContractUtils() {
	}

	/** A chosen issuer or filter value; BondFilter.Value is the one kind. */
	public interface ContractSelectedItem {
		Object getIssuerCode();

		/** The code the contract request carries for the choice (the issuer code). */
		default Object getKey() {
			return getIssuerCode();
		}
	}

	/** Reply of the bond details request: the filter groups, and whether non-tradable bonds can be shown. */
	public interface ContractCallback {
		void onSuccess(List groups, boolean secondary);

		void onFailure(String message);
	}

	/** The value each group has chosen by default (groups without one are skipped). */
	public static List toIssuers(List groups) {
		List result = new ArrayList();
		if (groups != null) {
			for (Object o : groups) {
				BondFilter.Value value = ((BondFilter.Group) o).getDefaultValue();
				if (value != null) {
					result.add(value);
				}
			}
		}
		return result;
	}

	public static JSONObject buildIssuerList(Boolean nonTradable, List values) {
		return BondFilter.toJson(nonTradable, values);
	}
}
