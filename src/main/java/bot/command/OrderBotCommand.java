/*
 * Builds the startup payload for a bot session opened from an order. When an origin id is set, a
 * "BOT" object carries it, and when order data is also present, an "ORDER" object of short field
 * codes. Price-like fields are sent only if their text parses as an amount, and text fields only
 * if they are not blank. "SIDE" is added whenever there is order data. The conId goes under "CEX"
 * whether or not there is an origin id.
 */
package bot.command;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.shared.activity.orders.OrderDataParcelable;
import app.shared.util.MobileTool;

import fix.tag.FixTag;

import text.CoreUtils;

import utils.MessageUtils;
import utils.NumberUtils;

import webdriver.HandshakePayload;

// startup payload for the order bot
public class OrderBotCommand extends HandshakePayload
{
	public final String originId;
	public final String conId;
	public final OrderDataParcelable orderData;
	
	public OrderBotCommand(String payloadId, String mid, String originId, String conId, OrderDataParcelable orderData)
	{
		super(payloadId, mid);
		this.originId = originId;
		this.conId = conId;
		this.orderData = orderData;
	}

	/**
	 * True only when the value's text parses through NumberUtils.parseAmount; null is rejected
	 * before any parsing happens.
	 */
	public static boolean isNumeric(Object value)
	{
		return value != null && NumberUtils.parseAmount(value.toString()) != null;
	}

	public static boolean isNonEmpty(Object value)
	{
		// Agrees with CoreUtils.isNotBlank on the value's text; null is always rejected.
		return value != null && CoreUtils.isNotBlank(value.toString());
	}
	
	@Override
	public JSONArray getTabIds()
	{
		return MobileTool.getJSONArrayOfSupportedTools();
	}
	
	@Override
	public void fillPayload(JSONObject payload) throws JSONException
	{
		if (originId!=null)
		{
			JSONObject jsonBot = new JSONObject();
			jsonBot.put("ORIGIN_ID", originId);
			if (orderData!=null)
			{
				JSONObject jsonOrder = new JSONObject();
				String size = orderData.getSize();
				// isCashSize may be null: null or false sends the size as "SIZE", and only true
				// sends it as "CASH_SIZE".
				Boolean isCash = orderData.isCashSize();
				if (isNonEmpty(size))
				{
					if (isCash!=null && isCash)
						jsonOrder.put("CASH_SIZE", size.toString());
					else
						jsonOrder.put("SIZE", size.toString());
				}
				String tif = orderData.getTif();
				if (isNonEmpty(tif))
					jsonOrder.put("TIF", tif.toString());
				String lp = orderData.getLimitPrice();
				if(isNumeric(lp))
					jsonOrder.put("LP", lp);
				String display = orderData.getDisplaySize();
				if(isNonEmpty(display))
					jsonOrder.put("DSZ", display);
				String sp = orderData.getStopPrice();
				if(isNumeric(sp))
					jsonOrder.put("SP", sp);
				String ta = orderData.getTrailingAmount();
				if(isNumeric(ta))
					jsonOrder.put("TA", ta);
				String tu = orderData.getTrailingUnit();
				if(isNonEmpty(tu))
					jsonOrder.put("TU", tu);
				String orth = orderData.getOutsideRth();
				// The text goes through Boolean.parseBoolean, so only "true" in any letter case
				// gives "1"; any other non-blank text, "1" included, gives "0".
				if (isNonEmpty(orth))
					jsonOrder.put("ORTH", FixTag.formatBoolean(Boolean.parseBoolean(orth.toString())));
				String tt = orderData.getTrailingType();
				if(isNumeric(tt))
					jsonOrder.put("TT", tt);
				String roa = orderData.getRoa();
				if (isNumeric(roa))
					jsonOrder.put("ROA", roa);
				String ot = orderData.getOrderType();
				if(isNonEmpty(ot))
					jsonOrder.put("OT", ot);
				String rop = orderData.getRop();
				if(isNumeric(rop))
					jsonOrder.put("ROP", rop);
				String allocId = orderData.getAllocationId();
				if (isNonEmpty(allocId))
					jsonOrder.put("ALLOC_ID", allocId);
				String allocMth = orderData.getAllocationMethod();
				if (isNonEmpty(allocMth))
					jsonOrder.put("ALLOC_MTH", allocMth);
				String allocPct = orderData.getAllocationPercent();
				if (isNonEmpty(allocPct))
					jsonOrder.put("ALLOC_PCT", allocPct);
				// Added even when every other order field was skipped; string concatenation turns
				// a null side into the text "null".
				jsonOrder.put("SIDE", orderData.getSide()+"");
				jsonBot.put("ORDER", jsonOrder);
			}
			payload.put("BOT", jsonBot);
			MessageUtils.logInfo("IBot startup: conid: "+conId+" params: "+jsonBot.toString());
		}
		// Independent of the origin id check, so a payload may carry only "CEX" and no "BOT"
		// object.
		if (conId != null)
			payload.put("CEX", conId);
	}
}
