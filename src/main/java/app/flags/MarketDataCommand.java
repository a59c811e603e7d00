/*
 * Turns a market-data reply into either a QuoteRequest or an error for the QuoteListener given at
 * construction. process chooses the path from the reply settings, and the static handleQuotes
 * copies each recognized tag in the payload's market-data groups into the request as a field.
 */
package app.flags;

import app.command.CommandFlags;
import app.command.ResponseHandler;
import fix.tag.FieldTags;
import utils.MessageUtils;
import utils.ObjectVector;
import fix.message.ActionContext;
import fix.message.MessageUtil;
import fix.message.SettingsStore;
import fix.message.TagValue;

//-------------------------------------------------------------------------------
public class MarketDataCommand implements ResponseHandler, CommandFlags {

    public final QuoteListener listener;

    // ------------------------------------------------------------------------- 
    public MarketDataCommand( final QuoteListener listener ) {
        this.listener = listener;
    }

    // ------------------------------------------------------------------------- 
    public static void handleQuotes( QuoteRequest request, final ActionContext aresp ) {
        // Splits the payload into groups using the MARKET_DATA tag id; each group is a vector of
        // TagValue entries.
        ObjectVector rows = MessageUtil.parseGroups(
                new int[] {FieldTags.MARKET_DATA.getId()}, aresp.getPayload(), false);
        for( int r = 0, n = rows.size(); r < n; ++r ) {
            ObjectVector row = (ObjectVector)rows.get(r);
            for( int i = 0, e = row.size(); i < e; ++i ) {
                TagValue tv = (TagValue)row.get(i);
                FieldTags.ActionKey tag = FieldTags.findKey( tv.tagId());
                // Tags that FieldTags cannot map are logged and dropped, so the request holds only
                // recognized fields.
                if( tag != null )  request.addField( tag.makeField(tv.getValue()) );
                else MessageUtils.logError( "mktdata.MarketDataCommand.handleQuotes: failed to recognize tag " + tv );
            }
        }
    }

    // ------------------------------------------------------------------------- 
    @Override
    public void process(ActionContext reply) {
        final SettingsStore store = reply.getSettings();
        // An error text takes precedence over market data when both are present; the listener then
        // gets only onQuoteError.
        if( FieldTags.ERROR_TEXT.has(store) ) {
            listener.onQuoteError( FieldTags.ERROR_TEXT.getString(store));
        }
        else 
        if( FieldTags.MARKET_DATA.has(store) )
        {
            final QuoteRequest request = new QuoteRequest();
            final int quoteCount = listener.getQuoteCount();
            // Only counts of 1 or 2 fill the request; with any other count onQuotes is still
            // called, but with a request holding no parsed fields.
            switch( quoteCount ) {
                case 1:
                case 2: handleQuotes( request, reply );  break;
            }
            listener.onQuotes( request );
        }
        else MessageUtils.logWarning( "can't recognize response [" + reply + ']' );
    }

    // ------------------------------------------------------------------------- 
    @Override
    public String toString() {
        StringBuilder strb = new StringBuilder(  128 );
        strb.append( "MarketDataCommand[" );
        strb.append( hashCode() );
        strb.append( ", m_processor=" ).append( listener );
        strb.append( ']' );
        return( strb.toString() );
    }
}
