/*
 * Reads the underlying and expiry tags from a settings store; PdfManager.isMismatch compares both
 * against its current selection to drop replies for another contract.
 */
package app.pdf;

import fix.message.SettingsStore;
import fix.tag.FieldTags;

public class PdfMessage{
    public final String m_symbol;
    public final String m_reutersUnderlying;

    public PdfMessage(SettingsStore message){
        m_reutersUnderlying = FieldTags.SYMBOL.get(message);
        // m_symbol holds the EXPIRY tag, which getExpiry returns; getSymbol returns the SYMBOL
        // tag.
        m_symbol = FieldTags.EXPIRY.get(message);
    }

    public String getExpiry(){
        return m_symbol;
    }

    public String getSymbol(){
        return m_reutersUnderlying;
    }
}
