/*
 * Builds outgoing quote request messages on top of ApiMessage. The static factories pick the
 * action label, set up the header and the symbol field, and plug in a body writer that appends the
 * given variant list. buildWithPriority adds snapshot fields on top of the prefixed form.
 */
package app.flags;

import java.util.List;

import fix.tag.FieldTags;
import mktdata.MarketRequest;
import fix.message.ApiMessage;

//-------------------------------------------------------------------------------
public class QuoteRequest
   extends ApiMessage
{
    // ------------------------------------------------------------------------- 
    public QuoteRequest() {
        // The no-argument form uses the same label as build without the prefix.
        this( "i" );
    }

    // ------------------------------------------------------------------------- 
    public QuoteRequest( String actionLabel ) {
        super( actionLabel );
    }

    // ------------------------------------------------------------------------- 
    public static QuoteRequest create( String symbol, final List mdvList ) {
        return( build( symbol, mdvList, true ) );
    }

    // ------------------------------------------------------------------------- 
    public static QuoteRequest createWithoutPrefix( String symbol, final List mdvList ) {
        return( build( symbol, mdvList, false ) );
    }

    // ------------------------------------------------------------------------- 
    public static QuoteRequest build( String symbol, final List mdvList, boolean withPrefix ) {
        final String label = withPrefix ? "I" : "i";
        // The anonymous subclass keeps a reference to mdvList and reads it only when writeBody
        // runs, so changes made to that list before the body is written end up in the body.
        final QuoteRequest quoteRequest = new QuoteRequest(label) {
            @Override
            public void writeBody( StringBuffer sbuf ) {
                MarketRequest.appendVariants( mdvList, sbuf );
            }
        };
        
        quoteRequest.initHeader();
        quoteRequest.addField( FieldTags.SYMBOL.toField(symbol) );
        
        return( quoteRequest );
    }

    public static QuoteRequest buildWithPriority(final String symbol, final List variants,
                                                  final boolean supportsMarketSnapshot, final String mktdataPriority) {
        QuoteRequest request = build(symbol, variants, true);
        // Without snapshot support, the result is the plain prefixed request and the priority
        // argument is ignored.
        if (supportsMarketSnapshot) {
            request.addField(FieldTags.REQUEST_MODE.toField("P"));
            request.addField(FieldTags.MKTDATA_PRIORITY.toField(mktdataPriority));
        }
        return request;
    }
    
}
