/*
 * Starts the bot activity, whose class comes from AppServices, either for a record (with origin,
 * record id and an optional order as extras) or in FYI mode. Any failure to build or start the
 * intent is logged with the flag set rather than thrown.
 */
package app.ibot;

import android.content.Context;
import android.content.Intent;

import app.config.AppServices;
import app.shared.activity.orders.OrderDataParcelable;

import control.Record;

import utils.MessageUtils;

public abstract class AskIbotLauncher
{
	public static void openIBotActivity(Context cxt, String option, Record r, OrderDataParcelable order)
	{
		try
		{
			// A null Record throws here and is logged like a failed launch.
			Intent intent = new Intent(cxt, AppServices.instance().ibotActivityClass())
				.putExtra("bot_origin", option)
				.putExtra("bot_conidex", r.conidEx());

			// The order extra is added only when an order is given, so the activity must handle
			// its absence.
			if (order != null) intent.putExtra("sab.gt.bot.order.data", order);
			cxt.startActivity(intent);
		}
		catch (Exception ex) { MessageUtils.logWithFlag(option + ": couldn't open IBBotActivity " + ex.getMessage(), true); }
	}

	/** Same as openIBotActivity (the contract details sections' name). */
	public static void launch(Context cxt, String option, Record r, OrderDataParcelable order)
	{
		openIBotActivity(cxt, option, r, order);
	}

	public static void openIBotInFyiMode(Context cxt)
	{
		try
		{
			cxt.startActivity(new Intent(cxt, AppServices.instance().ibotActivityClass()).putExtra("fyi_bot_start", true));
		}
		catch (Exception ex) { MessageUtils.logWithFlag("openIBotInFYIMode: couldn't open IBBotActivity " + ex.getMessage(), true); }
	}
}
