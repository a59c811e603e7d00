/*
 * Single-method callback that receives one text value, passed under the name url.
 */
package com.connection.connect;

public interface TextCallback {
    void onText( String url );
}
