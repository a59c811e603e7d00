/*
 * The base for screener proxy requests, sent as POST with a JSON body and no query parameters.
 * getBody writes the selector code, the ids of the locations and one code and value object per
 * filter. It then passes that object to the subclass's appendFields before serialising. Any
 * failure inside getBody, including a checked JSONException, leaves it undeclared through rethrow.
 */
package selvetro;

import scanner.ConditionParcel;
import app.scanner.ProxyRequest;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ScreenerRequest implements ProxyRequest
{

    public final ConditionParcel selector;
    public final List<CustomSelvetroMetadata.Location> locations;
    public final Map<CustomSelvetroMetadata.Filter2, String> filters;

    public ScreenerRequest(
            final ConditionParcel selector,
            final List<CustomSelvetroMetadata.Location> locations,
            final Map<CustomSelvetroMetadata.Filter2, String> filters )
    {
        this.selector = selector;
        this.locations = locations;
        // filters is an unmodifiable view, while locations is kept as the list passed in.
        this.filters = Collections.unmodifiableMap( filters );
    }

    @Override
    public Map getParams()
    {
        // Returns null rather than an empty map, because everything this request carries goes in
        // the body.
        return null;
    }

    @Override
    public String getBody()
    {
        try
        {
            final JSONObject json = new JSONObject();
            json.put( "selector", selector.getCode() );
            {
                final JSONArray array = new JSONArray();
                for ( CustomSelvetroMetadata.Location location : locations )
                {
                    // Only each listed location's own id is written, and its children are not
                    // expanded. A null id fails here through Location.getId.
                    array.put( location.getId() );
                }
                json.put( "locations", array );
            }
            {
                final JSONArray array = new JSONArray();
                // Each entry sends the filter's code with the value chosen for it. Keys are
                // Filter2 instances compared by identity.
                for ( Map.Entry<CustomSelvetroMetadata.Filter2, String> entry : filters.entrySet() )
                {
                    final JSONObject item = new JSONObject();
                    item.put( "code", entry.getKey().getCode() );
                    item.put( "value", entry.getValue() );
                    array.put( item );
                }
                json.put( "filters", array );
            }
            // Subclass fields are added last, so a subclass key with the same name as a base key
            // would replace the base value.
            return appendFields( json ).toString();
        }
        catch ( Throwable e )
        {
            throw rethrow( e );
        }
    }

    /**
     * Implementations add their own keys to the given object and return it. The returned object is
     * the one that gets serialised.
     */
    public abstract JSONObject appendFields( JSONObject json ) throws JSONException;

    @Override
    public String getMethod()
    {
        return "POST";
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
    {
        throw (T) thrown;
    }
}
