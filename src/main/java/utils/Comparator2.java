/*
 * Declares one untyped comparison method that takes two Object arguments.
 */
package utils;

public interface Comparator2 {
	
	int compare(Object o1, Object o2);
	
}
