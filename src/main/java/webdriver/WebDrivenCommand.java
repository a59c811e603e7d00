package webdriver;

import fix.message.ActionContext;

import app.command.CommandFlags;
import command.CommandListener;
import app.command.JsonCommand;

import org.json.JSONObject;

/**
 * Command that forwards text and JSON replies to its handler and carries a target and label.
 */
public class WebDrivenCommand extends JsonCommand implements CommandFlags, CommandListener {

	public final WebCommandHandler handler;
	public final String label;
	public final String target;

	public WebDrivenCommand(WebCommandHandler handler, String target, String label) {
		super();
		this.handler = handler;
		this.label = label;
		this.target = target;
	}

	@Override
	public void handleText(String message) {
		handler.handleText(message);
	}

	@Override
	public void handleJson(JSONObject dataP, ActionContext context) {
		handler.handleJson(dataP, context);
	}

	/** A failed reply reaches the handler as its text (the failure message). */
	@Override
	public void failWithMessage(String message) {
		handleText(message);
	}

	public String getTarget() {
		return target;
	}

	public String getLabel() {
		return label;
	}

	/** The label is the command type code ({@link Type#type()}) the dispatcher files the command under. */
	public String getCommandType() {
		return label;
	}

	/** The target tells apart the commands of one type (the dispatcher's instance id). */
	public String getInstanceId() {
		return target;
	}

	/**
	 * Type codes differ from some constant names, for example PHYSICAL_DELIVERY sends PHYSS.
	 */
	public enum Type {
		BOT("BOT"),
		SWIFT("SWIFT"),
		OPTION_EXERCISE("EXERCISE"),
		COLUMN("COLUMN"),
		COMBO("COMBO"),
		PERF("PERF"),
		MFUNDS("MFUNDS"),
		PRESETS("PRESETS"),
		VIDEO("VIDEO"),
		WATCHLIST("WATCHLIST"),
		FUNDUMENTALS("FUNDUMENTALS"),
		HOMEPAGE("HOME"),
		PHYSICAL_DELIVERY("PHYSS"),
		IMPACT_EXPLORE("IMPACT_EXPLORE"),
		OPTION_WIZARD("OPTWIZARD"),
		TRADING_VIEW_CHART("TRADING_VIEW_CHART"),
		TWS_WIDGETS("TWSWIDGETS"),
		BALANCES("BALANCES");

		private final String m_type;

		Type(String type) {
			m_type = type;
		}

		public String type() {
			return m_type;
		}
	}
}
