package pdf.chart;

import java.util.HashSet;
import java.util.Set;

import fix.message.ActionContext;
import app.pdf.PdfRiskReply;
import app.pdf.PdfStrategiesReply;
import app.pdf.PdfStrategyDetailsReply;

/**
 * Encapsulate the results of PDF feature.
 *
 */
@SuppressWarnings("rawtypes")
public abstract class PdfResultHandler {
	/**
	 * These keys are copied from the reply classes' static fields at class initialization.
	 * Changing those fields later does not update these keys.
	 */
	public static String KEY_CONTRACT = PdfRiskReply.riskCommand;
	public static String KEY_USER_PORTFOLIO = "PU";
	public static String KEY_PRICE_CHANGE = "PM_PC";
	public static String KEY_CHART = PdfStrategiesReply.strategiesCommand;
	public static String KEY_DETAILS = PdfStrategyDetailsReply.TYPE;
	public static String KEY_PORTFOLIO = "PP";
	
	private final Set handledKeys = new HashSet();

	/**
	 * Duplicate keys collapse in the set. A null array throws NullPointerException.
	 */
	public PdfResultHandler(String[] keys) {
		for(int i = 0, e = keys.length; i < e; i++) {
			handledKeys.add(keys[i]);
		}
	}
	/**
	 * Called for a handled key once its data is loaded; typically reads data from PdfManager.
	 */
	public abstract void onLoaded(String notification);
	/**
	 * Called when a PDF request fails.
	 */
	public abstract void onError(String command, String errorMessage,
			Integer errorType, boolean errorWarning, ActionContext context);
	/**
	 * Matching uses string equality on the event key.
	 */
	public final boolean handlesKey(String eventKey) {
		return handledKeys.contains(eventKey);
	}
}
