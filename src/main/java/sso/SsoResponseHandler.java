package sso;

import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Sax handler for handling the response of an authentication request
 */
public class SsoResponseHandler extends DefaultHandler {

    /**
     * login properties
     */
    public Properties       p;

    /**
     * true while characters() is receiving chunks of one text node
     */
    private boolean         inText;
    
    /**
     * Starts with an empty property set; one handler collects one response.
     */
    public SsoResponseHandler() {
        p = new Properties();
    }

    /**
     * Copies every attribute by qualified name; a later attribute with the same name overwrites an
     * earlier one, including ERROR.
     */
    public static void copyAttributes(Properties properties, Attributes attrs) {
        int len = attrs.getLength();
        for (int i = 0; i < len; i++) {
            properties.setProperty(attrs.getQName(i),attrs.getValue(i));
        }
    }

    /**
     * @return the collected response properties
     */
    public Properties getProperties() {
        return p;
    }

    /**
     * Appends element text to the ERROR property.
     */
    @Override
    public void characters(char ch[], int start, int length) {
        // Any element text, not only error text, is appended to ERROR, joined by a space; a parser
        // may call this several times for one text node, so "bad user" can arrive as "bad" + "
        // user", and such chunks are joined directly. Whitespace-only text between elements is skipped.
        String values = new String(ch, start, length);
        if (!inText && values.trim().isEmpty()) return;
        String value = p.getProperty("ERROR");
        if (value != null) {
            values = value + (inText ? "" : " ") + values;
        }
        inText = true;
        p.setProperty("ERROR", values);
    }

    /**
     *
     * @param namespaceURI namespace
     * @param localName name
     * @param qName qualified name
     * @param atts element attributes
     */
    @Override
    public void startElement (String namespaceURI,
                              String localName,
                              String qName,
                              Attributes atts) {
        // a parser that is not namespace-aware (the JVM's) reports the element name as qName only
        if (localName == null || localName.isEmpty()) localName = qName;
        inText = false;
        // Challenge
        if ("Challenge".equals(localName)) { 
            // A missing value attribute is recorded as an error instead of an empty challenge.
            String  v = atts.getValue("value");

            if (v != null)
                p.put("Challenge", v);
            else
                p.put("ERROR", "Missing challenge");
        }
        // Token
        else if ("Token".equals(localName)) { 
            // The Token value is stored under URL, not under Token.
            String v = atts.getValue("value");

            if (v != null)
                p.put("URL", v);
            else
                p.put("ERROR", "Missing URL for WEB access");
        }
        // Session
        else if ("Session".equals(localName)) { // Session status
            // Session attributes go straight into the properties, so names like ERROR or URL can
            // be overwritten here.
            copyAttributes(p,atts);
        }
        // ERROR
        else if ("ERROR".equals(localName)) {
            // An ERROR element without a type attribute is still an error, reported as "unknown".
            String   v = atts.getValue("type");

            p.put("ERROR", v == null ? "unknown" : v);
        }
        // unknown response, stored as error
        else {
            // Sets ERROR first so that an attribute named ERROR on the unknown element replaces
            // this message.
            p.setProperty("ERROR", "Unknown response: " + localName);
            copyAttributes(p,atts);
        }
    }

    /**
     * An end tag closes the current text node, so whitespace after it is skipped like any other
     * whitespace between elements, and the next text is joined with a space.
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        inText = false;
    }
}
