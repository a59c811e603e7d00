/*
 * A screener request that names a single scanner. ScreenerRequest.getBody writes the selector,
 * locations and filters, then this appendFields adds the scanner's id.
 */
package selvetro;

import scanner.ConditionParcel;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ScannerRequest extends ScreenerRequest
{

    public final CustomSelvetroMetadata.Screener scanner;

    public ScannerRequest( final ConditionParcel selector,
                           final List<CustomSelvetroMetadata.Location> locations,
                           final CustomSelvetroMetadata.Screener screener,
                           final Map<CustomSelvetroMetadata.Filter2,
                                   String> filters )
    {
        super( selector, locations, filters );
        this.scanner = screener;
    }

    @Override
    public JSONObject appendFields( final JSONObject json ) throws JSONException
    {
        // The screener must be non-null, and only its id is sent, not its columns.
        json.put( "scanner", scanner.getId() );
        return json;
    }
}
