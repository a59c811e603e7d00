package utils;

import java.util.Hashtable;

/**
 * A synchronized table of objects by key (keys() gives an Enumeration, as the table users read it).
 */
public class ObjectTable extends Hashtable<Object, Object> {
}
