/*
 * Parses an algo-configuration JSON from an incoming action context into Algo entries, each
 * holding its parameters sorted by guiRank. The entries are kept both in a map keyed by algo id
 * and in a list. fromResponse reads the instrument key and the JSON from the context's
 * SettingsStore and hands the JSON to parseAlgos. If parsing fails, it falls back to empty
 * containers, so a parse failure still yields an AlgoConfig with no algos. Each AlgoParameter
 * parses its own JSON object, and its enabledConditions strings become AlgoCondition objects split
 * on colons.
 */
package orders;

import static text.CoreUtils.isEmpty;
import static text.CoreUtils.isEmptyObject;
import static text.CoreUtils.isNotBlank;
import static text.CoreUtils.isZeroOrMaxInt;
import static text.CoreUtils.objectsEqual;
import static text.CoreUtils.split;
import static text.CoreUtils.stringsEqual;
import static utils.MessageUtils.equalsIgnoreCaseSafe;
import static utils.MessageUtils.hasElements;
import static utils.MessageUtils.isEmptyCollection;
import static utils.MessageUtils.isZeroOrMax;
import static utils.MessageUtils.joinList;
import static utils.MessageUtils.logError;
import static utils.MessageUtils.logErrorWithCause;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.MarginPair;
import app.contract2.ContractDescriptor;
import fix.message.ActionContext;
import fix.message.SettingsStore;
import fix.tag.FieldTags;

public class AlgoConfig {

	public final ContractDescriptor algoKey;
	/**
	 * Keyed by each algo's "id" value, so it holds one entry per distinct id, while algos keeps
	 * every parsed entry in JSON order.
	 */
	public final Map algosById;
	public final Collection algos;
	


	/**
	 * Copies the given map and collection into new containers, so later changes to the caller's
	 * containers do not show here; the Algo objects themselves are shared.
	 */
	public AlgoConfig(ContractDescriptor algoKey, Map algosByName, Collection algos) {
		super();
		this.algoKey = algoKey;
		this.algosById = new HashMap(algosByName);
		this.algos = new ArrayList(algos);
	}

	/**
	 * Returns a MarginPair whose first() is the id-to-Algo map and whose second() is the list in
	 * JSON order; fromResponse relies on that order when casting. A missing "algos" array is
	 * logged and yields two empty containers. Malformed JSON or a non-object element throws
	 * JSONException. A missing id, name or description becomes an empty string through optString.
	 * With a repeated id, the later Algo replaces the earlier one in the map, but both stay in the
	 * list.
	 */
	public static MarginPair parseAlgos(String algosJson) throws JSONException {
		Map algosByName = new HashMap();
		Collection algos = new ArrayList();
		JSONObject algosJsonObj = new JSONObject(algosJson);
		JSONArray jsonArray = algosJsonObj.optJSONArray("algos");
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String algoId = jsonObject.optString("id");
				String algName = jsonObject.optString("name");
				String desc = jsonObject.optString("description");
				List paramList = new ArrayList();
				JSONArray paramsJson = jsonObject.optJSONArray("parameters");
				if (paramsJson != null) {
					for (int pi = 0; pi < paramsJson.length(); pi++) {
						JSONObject json = paramsJson.getJSONObject(pi);
						AlgoParameter p = new AlgoParameter(json);
						paramList.add(p);
					}
				}
				// Sorts by guiRank ascending, and Collections.sort is stable, so equal ranks keep
				// JSON order; e.g. ranks 3, 0, 1 become 0, 1, 3, and a parameter without a guiRank
				// counts as 0.
				Collections.sort(paramList, parameterComparator);
				Algo algo = new Algo(algoId, algName, desc, paramList);
				algosByName.put(algoId, algo);
				algos.add(algo);
			}
		} else {
			logError("AlgoConfigResponse.parseAlgosJson:incorrect JSON " + algosJson);
		}
		return new MarginPair(algosByName, algos);
	}
	
	/**
	 * Catches Throwable rather than only JSONException, so any failure while reading or parsing
	 * the JSON still produces an AlgoConfig, just with empty containers.
	 */
	public static AlgoConfig fromResponse(ActionContext actionContext) {
		
		SettingsStore msg = actionContext.getStore();
		
		ContractDescriptor lookup = new ContractDescriptor(
				FieldTags.INSTRUMENT_KEY.read(msg) );
		
		MarginPair parsedAlgos;
		try {
			parsedAlgos = parseAlgos( FieldTags.ALGO_CONFIG_JSON.read(msg) );
		}
		catch (Throwable e) {
			logErrorWithCause("Failed to parse IBALGO config", e);
			parsedAlgos = new MarginPair (Collections.emptyMap(), Collections.emptyList());
		}
		
		
		return new AlgoConfig(lookup, (Map) parsedAlgos.first(), (Collection) parsedAlgos.second() );
		
	}
	
	public Collection getAlgos() {
		return algos;
	}
	
	/**
	 * Looks up by algo id and returns null for an unknown id.
	 */
	public Algo getAlgo (String algoId) {
		return (Algo) algosById.get(algoId);
	}

	
	@Override
	public String toString() {
		// Lists the map's values, so the order follows the HashMap and a repeated id appears only
		// once.
		return algoKey + ":\n" + joinList(new ArrayList(algosById.values()), "\n");
	}
	
	public static final ParameterComparator parameterComparator = new ParameterComparator();



	/**
	 * Orders AlgoParameter objects by guiRank alone. compare casts both arguments, so any other
	 * type throws ClassCastException. Integer.compare avoids the overflow that subtracting two
	 * ranks could hit.
	 */
	public static class ParameterComparator implements Comparator {
		public int compareGuiRank (final AlgoParameter p1, final AlgoParameter p2) {
			final int r1 = p1.guiRank;
			final int r2 = p2.guiRank;
			return Integer.compare(r1, r2);
		}
		@Override
		public int compare(Object o1, Object o2) {
			final AlgoParameter p1 = (AlgoParameter)o1;
			final AlgoParameter p2 = (AlgoParameter)o2;
			
			return compareGuiRank (p1, p2);
		}
	}


	/**
	 * One algo entry; equality depends on algoId alone.
	 */
	public static class Algo {
		public final String algoId;
		public final String algoName;
		public final String algoDescription;
		public final List parameters;
		
		
		public Algo(String algoId, String algoName, String algoDescription, List parameters) {
			super();
			this.algoId = algoId;
			this.algoName = algoName;
			this.algoDescription = algoDescription;
			this.parameters = parameters;
		}


		public String getAlgoId() {
			return algoId;
		}

		public String getAlgoName() {
			return algoName;
		}

		public List getParameters() {
			return parameters;
		}

		/**
		 * Replaces the contents in place on the list given to the constructor, so anyone holding
		 * that list sees the change. Parameters passed here are not re-sorted by guiRank.
		 */
		public void setParameters(List parameters1) {
			this.parameters.clear();
			this.parameters.addAll(parameters1);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			Algo other = (Algo) obj;
			return stringsEqual(algoId, other.algoId);
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("id:"+algoId);
			sb.append(", name:"); sb.append(algoName);
			if (isNotBlank(algoDescription)) {
				sb.append(", desc:"); sb.append(algoDescription);
			}
			if (!isEmptyCollection(parameters)) {
				sb.append(", params:"); sb.append(parameters);
			}
			return sb.toString();
		}
		
	}
	
	/**
	 * Built from one JSON parameter object. Absent fields fall back to optString's empty string,
	 * optBoolean's false and optInt's 0, and to Double.MAX_VALUE for minValue and maxValue.
	 */
	public static class AlgoParameter {
		public final String parameterId;
		public final String parameterName;
		public final String parameterDescription;
		public final boolean required;
		public final String valueClassName;
		public final double minValue;
		public final double maxValue;
		public final String defaultValue;
		public final int guiRank;
		public final List legalStrings = new ArrayList();
		public final boolean priceMarketRule;
		public final List enabledConditions = new ArrayList();

		public AlgoParameter(JSONObject json) {
			this.parameterId = json.optString("id");
			this.parameterName = json.optString("name");
			this.parameterDescription = json.optString("description");
			this.required  = json.optBoolean("required");
			this.valueClassName = json.optString("valueClassName");
			// Double.MAX_VALUE marks an absent bound, and also a value that is not numeric.
			this.minValue = json.optDouble("minValue", Double.MAX_VALUE);
			this.maxValue = json.optDouble("maxValue", Double.MAX_VALUE);
			this.defaultValue = json.optString("defaultValue");
			this.guiRank = json.optInt("guiRank");
			this.priceMarketRule = json.optBoolean("priceMarketRule");
			
			// Each string in enabledConditions becomes one AlgoCondition; a missing array leaves
			// the list empty.
			JSONArray enabledConditions = json.optJSONArray("enabledConditions");
			if (enabledConditions != null) {
				for (int i = 0; i < enabledConditions.length(); i++) {
					this.enabledConditions.add(new AlgoCondition(enabledConditions.optString(i)));
				}
			}
			
			JSONArray legalStrings = json.optJSONArray("legalStrings");
			if (legalStrings != null) {
				for (int s = 0; s < legalStrings.length(); s++) {
					this.legalStrings.add(legalStrings.optString(s));
				}
			}
		}

		public String getParameterId() {
			return parameterId;
		}

		public String getParameterName() {
			return parameterName;
		}

		public String getParameterDescription() {
			return parameterDescription;
		}

		public boolean isRequired() {
			return required;
		}

		public String getValueClassName() {
			return valueClassName;
		}

		public double getMinValue() {
			return minValue;
		}

		public double getMaxValue() {
			return maxValue;
		}

		public String getDefaultValue() {
			return defaultValue;
		}

		public List getLegalStrings() {
			return legalStrings;
		}

		public List getEnabledConditions() {
			return enabledConditions;
		}



		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			AlgoParameter other = (AlgoParameter) obj;
			return stringsEqual(parameterId, other.parameterId);
		}

		@Override
		public String toString() {
			// Leaves out fields that carry no value by the tests used: blank text, a false
			// required flag, and numbers for which isZeroOrMax or isZeroOrMaxInt hold.
			StringBuilder sb = new StringBuilder("id:"+ parameterId);
			sb.append(", name:"); sb.append(parameterName);
			if (isNotBlank(parameterDescription)) {
				sb.append(", desc:"); sb.append(parameterDescription);
			}
			if (required) {
				sb.append(", required");
			}
			if (isNotBlank(valueClassName)) {
				sb.append(", className:"); sb.append(valueClassName);
			}
			if (!isZeroOrMax(minValue)) {
				sb.append(", minV:");sb.append(minValue);
			}
			if (!isZeroOrMax(maxValue)) {
				sb.append(", maxnV:");sb.append(maxValue);
			}
			if (!isEmpty(defaultValue)) {
				sb.append(", defV:");sb.append(defaultValue);
			}
			if (!isZeroOrMaxInt(guiRank)) {
				sb.append(", guiRank:");sb.append(guiRank);
			}
			if (!isEmptyCollection(legalStrings)) {
				sb.append(", legalStr:");sb.append(legalStrings);
			}
			if (!isEmptyObject(priceMarketRule)) {
				sb.append(", priceMktRules:");sb.append(priceMarketRule);
			}
			if (hasElements(enabledConditions)) {
				sb.append(", enabledConditions:");sb.append(enabledConditions);
			}
			return sb.toString();
		}

	}

	
	/**
	 * Parses a condition text of four colon-separated chunks: order type, field, operator and
	 * value. For the chunks A, f, =, no, the order type comes from OrderTypeToken.fromName("A"),
	 * which gives UNSPECIFIED plus a logged error when the name is unknown. conditionField is then
	 * "f", conditionFlag true and conditionValue "no", so isDisabled returns true. Any other chunk
	 * count leaves the order type UNSPECIFIED and the other fields null.
	 */
	public static class AlgoCondition {
		public final OrderTypeToken orderType;
		public final String conditionField;
		public final Boolean conditionFlag;
		public final String conditionValue;
		public final String rawText;
		
		public AlgoCondition(String rawText) {
			super();
			this.rawText = rawText;
			final List chunks = split(rawText, ":", true);
			if (!isEmptyCollection(chunks) && chunks.size() == 4) {
				String orderTypeStr = (String) chunks.get(0);
				this.orderType = OrderTypeToken.fromName(orderTypeStr);
				if (objectsEqual(orderType, OrderTypeToken.UNSPECIFIED)) {
					logError("AlgoConfigResponse.AlgoConditions: failed to find Order Type " + orderTypeStr);
				}
				this.conditionField = (String) chunks.get(1);
				// The flag is true only when the third chunk equals "=", ignoring case; any other
				// operator gives false.
				this.conditionFlag = equalsIgnoreCaseSafe((String) chunks.get(2), "=");
				this.conditionValue = (String) chunks.get(3);
			}
			else {
				this.orderType = OrderTypeToken.UNSPECIFIED;
				this.conditionField = null;
				this.conditionFlag = null;
				this.conditionValue = null;
			}
		}

		public OrderTypeToken getOrderType() {
			return orderType;
		}

		public boolean isDisabled() {
			return conditionFlag && equalsIgnoreCaseSafe(conditionValue, "no");
		}

		public String getConditionValue() {
			// Returns the value only for an "=" condition; for any other operator it returns null.
			return conditionFlag ? conditionValue : null;
		}

		@Override
		public String toString() {
			return rawText;
		}


	}

}
