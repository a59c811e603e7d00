/*
 * Wraps one order parameter value together with a mutable state flag. Equality and hash use only
 * the value, so holders with different states but equal values compare as equal.
 */
package app.shared.activity.orders;

import text.CoreUtils;

public class OrderParamValueHolder {
	
	public final Object value;
	/**
	 * Starts as Initialized and can be changed by callers; equals and hashCode ignore it.
	 */
	public ParameterState state = ParameterState.Initialized;
	
	public OrderParamValueHolder(Object value) {
		this.value = value;
	}
	
	public static boolean isNullOrEmpty(OrderParamValueHolder param) {
		// True for a null holder or for a value that CoreUtils counts as empty.
		return param == null || CoreUtils.isEmptyObject(param.getValue());
	}
	
	public enum ParameterState {
		Initialized,
		Uninitialized,
		Error
	}

	public Object getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		OrderParamValueHolder that = (OrderParamValueHolder) o;
		return CoreUtils.objectsEqual(value, that.getValue());

	}

	@Override
	public int hashCode() {
		return value != null ? value.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "value=" + (value == null ? "null" : value.toString());
	}
}
