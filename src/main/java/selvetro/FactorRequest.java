/*
 * A screener request that adds weighted factors to the common body. ScreenerRequest.getBody first
 * writes the selector, locations and filters, then this appendFields adds a factors array with one
 * object holding id and weight for each map entry.
 */
package selvetro;

import scanner.ConditionParcel;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FactorRequest extends ScreenerRequest
{

    public final Map<String,Integer> factors;

    public FactorRequest( final ConditionParcel selector,
                          final List<CustomSelvetroMetadata.Location> locations,
                          final Map<CustomSelvetroMetadata.Filter2,
                                  String> filters, Map<String, Integer> factors )
    {
        super( selector, locations, filters );
        // An unmodifiable view, so the array order in the body follows the iteration order of the
        // map that was passed in.
        this.factors = Collections.unmodifiableMap( factors );
    }

    @Override
    public JSONObject appendFields( final JSONObject json ) throws JSONException
    {
        final JSONArray factors = new JSONArray();

        for ( Map.Entry<String, Integer> entry : this.factors.entrySet() )
        {
            JSONObject item = new JSONObject();
            item.put("id", entry.getKey());
            item.put("weight", entry.getValue());
            factors.put( item );
        }
        json.put( "factors", factors );
        return json;
    }
}
