/*
 * Wraps one item in an unmodifiable single-element list, such as broadcast actions.
 */
package sab.gt.activity.contractdetails4.section.chart;

import java.util.List;

import app.contract2.UnmodifiableLists;

abstract public class ListUtils {
	public static List asList( Object item) {
		return UnmodifiableLists.toUnmodifiableList(new Object[]{item});
	}
}
