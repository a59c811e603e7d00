package app.requests;

import text.StringSplitter;

/**
 * Helpers for a list of pairs in the form key1/value1;key2/value2
 */
public abstract class PairListUtil {

    /**
     * Returns the value stored for the key, or null if there is none.
     */
    public static String getPairValue( String values, String key) {
        // Pairs are split on ";", and each pair on its first "/", so a value may itself hold "/".
        StringSplitter stringSplitter = new StringSplitter( values, ";");
        while( stringSplitter.hasMoreTokens()) {
            String item = stringSplitter.nextToken();
            int pos = item.indexOf( "/");
            // pos > 0 skips items with an empty key or with no "/".
            if( pos > 0) {
                if ( item.substring( 0, pos).equals( key)) {
                    return item.substring( pos + 1);
                }
            }
        }

        return null;
    }

    /**
     * Returns the list with the key set to the value; the new pair comes first, other keys keep their order.
     */
    public static String setPairValue(String values, String key, String value) {
        // For values "a/1;b/2" with key "b" and value "9" the result is "b/9;a/1".
        StringBuffer sb = new StringBuffer();
        sb.append( key);
        sb.append( "/");
        sb.append( value);

        // A null list yields just the single new pair.
        if ( values != null) {
             StringSplitter stringSplitter = new StringSplitter( values, ";");
            while( stringSplitter.hasMoreTokens()) {
                String item = stringSplitter.nextToken();

                boolean found = false;
                int pos = item.indexOf( "/");
                if( pos > 0) {
                    // Every pair with this key is dropped, so duplicate keys collapse into the new
                    // pair.
                    if ( item.substring( 0, pos).equals( key)) {
                        found = true;
                    }
                }

                if ( !found) {
                    sb.append( ";");
                    sb.append( item);
                }
            }
        }

        return sb.toString();
    }
}
