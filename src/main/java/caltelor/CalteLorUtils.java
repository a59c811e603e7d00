/*
 * Prepares and checks the inputs for opening the futures spread screen from a Record. createArgs
 * packs the conid with exchange, the exchange list split on ";", and the symbol into a Bundle, and
 * getExchangeList reads that list back. canRequest applies the same field checks plus a feature
 * flag, and createIntent builds the contract search intent that precedes the screen.
 */
package caltelor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import control.AllowedFeatures;
import control.Record;

import text.CoreUtils;
import text.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.contract2.ContractTag;
import app.contract2.SecType;
import app.trader.shared.options.OptionsUtils;
import app.shared.util.TradeUtils;

import utils.BaseLogger;

public abstract class CalteLorUtils {

	public static final Logger log = new BaseLogger("CalteLorUtils");

	public static Bundle createArgs(Record record) {

		Bundle bundle = new Bundle();

		String exchangeList = record.getFuturesExchanges();

		SecType secType = SecType.fromCode(record.getSecType());
		String symbol = record.getSymbol();

		// With no exchanges the bundle is returned empty, so callers get no keys rather than null.
		if (!CoreUtils.isNotEmpty(exchangeList)) {
			log.err(String.format("Future spread args could not be created for [%s]. Futures exchanges is null", record));
			return bundle;
		}

		// Futures records use their futures conid, other types the plain one; canRequest picks the
		// same way.
		String fullConid = SecType.isFutures(secType) ? record.getFuturesConidEx() : record.getConidEx();

		// Trailing empty pieces are dropped by split, so "CME;CBOT" gives two exchanges but ";;"
		// gives none, and then the else branch logs and the bundle stays empty.
		String[] spreadExchanges = exchangeList.split(";");

		if (CoreUtils.isNotEmpty(fullConid)
			&& CoreUtils.isNotEmpty(symbol)
			&& spreadExchanges.length > 0) {

			// These keys must match what readers use; getExchangeList reads the exchangelist key.
			bundle.putString("sab.gt.activity.conidExchange", fullConid);
			bundle.putStringArray("sab.gt.activity.exchangelist", spreadExchanges);
			bundle.putString("sab.gt.activity.symbol", symbol);
		} else log.err(String.format("Future spread args could not be created. Conid: %s. Symbol: %s. Exch list %s", fullConid, symbol, exchangeList));

		return bundle;
	}

	public static Intent createIntent(Context activity) {
		// The search offers every sec type except BAG, uses the default contract tag, passes the
		// FUTURES type name and allows multiple selection.
		return app.shared.util.SelectContractIntents.inlineSearchIntent(activity,
			SecType.codesExcluding(Collections.singletonList(SecType.BAG)),
			new String[]{ContractTag.defaultTag.toString()},
			SecType.FUTURES.toString(),
			OptionsUtils.ComboWebAppStartupMode.MULTIPLE_SELECTION);
	}

	/**
	 * Returns a new mutable list in every case: empty when the bundle or the key is missing,
	 * otherwise a copy of the stored array.
	 */
	public static List getExchangeList(Bundle arguments) {

		List list = new ArrayList<>();
		if (arguments == null) return list;

		String[] spreadExchange = arguments.getStringArray("sab.gt.activity.exchangelist");
		if (spreadExchange == null) return list;

		return new ArrayList<>(Arrays.asList(spreadExchange));
	}

	public static boolean canRequest(Record record) {

		// With the feature flag off no record qualifies, whatever its fields.
		if (!AllowedFeatures.isQd4FutSpreadsEnabled()) return false;

		String exchangeList = record.getFuturesExchanges();

		SecType secType = SecType.fromCode(record.getSecType());
		String symbol = record.getSymbol();

		return CoreUtils.isNotEmpty(exchangeList)
			&& CoreUtils.isNotEmpty(symbol)
			&&
			(SecType.isFutures(secType)
				? CoreUtils.isNotEmpty(record.getFuturesConidEx())
				: CoreUtils.isNotEmpty(record.getConidEx()));
	}
}
