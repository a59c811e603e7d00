package app.net;

import text.CoreUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object representing a Service descriptor parsed from a JSON services list.
 *
 */
public class ServiceDescriptor {

    public final String  name;
    public final String  endpoint;
    public final String  friendlyName;
    public final String  description;
    public final Set<String> requiredParams;

    public ServiceDescriptor(String name, String endpoint, String  friendlyName,
                              String description, Set<String> requiredParams) {
        this.name           = name;
        this.endpoint       = endpoint;
        this.friendlyName   = friendlyName;
        this.description    = description;
        this.requiredParams = requiredParams;
    }
    /**
     * Method parses JSON string with a list of services
     * and builds a set of ServiceDescriptor objects.
     *
     * NOTE: If parsing fails the JSONException is rethrown without being declared.
     *
     * @param response JSON string with the services list.
     * @return Set of {@code ServiceDescriptor} objects.
     */
    public static Set<ServiceDescriptor> parseServices(String response) {

        try {
            JSONObject json = new JSONObject(response);
            return parseServiceList(json);
        }
        catch(JSONException e) {
            // sneakyThrow rethrows the original JSONException unchanged; its RuntimeException
            // return type only lets this line compile as a throw.
            throw sneakyThrow(e);
        }
    }
    public static Set<ServiceDescriptor> parseServiceList(JSONObject json) throws JSONException {

        // A missing or non-array "services" key throws, so the whole list fails rather than
        // yielding an empty set.
        JSONArray jsServices = json.getJSONArray("services");
        Set<ServiceDescriptor> services = new HashSet<>();

        for (int i = 0; i < jsServices.length(); i++) {

            JSONObject jsService = jsServices.getJSONObject(i);
            // optJSONArray yields null when "required_params" is absent or not an array, so the
            // parameter list is optional.
            JSONArray jsParams = jsService.optJSONArray("required_params");

            Set<String> params = new HashSet<>();
            // An absent or empty parameter list leaves an empty set, so requiredParams is never
            // null for parsed services.
            if (!CoreUtils.isEmptyObject(jsParams))
                for (int j = 0; j < jsParams.length(); j++)
                    params.add(jsParams.getString(j));

            // Each of these four keys is required; one missing key in any entry throws and
            // discards every entry parsed so far.
            ServiceDescriptor s = new ServiceDescriptor(
                jsService.getString("name"),
                jsService.getString("endpoint"),
                jsService.getString("friendly_name"),
                jsService.getString("description"),
                params
            );

            services.add(s);
        }
        return services;
    }

    public String getDescription() {
        return description;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getEndPoint() {
        return endpoint;
    }

    /** The service id is its name. */
    public String getServiceId() {
        return name;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getName() {
        return name;
    }

    public Set<String> getRequiredParams() {
        return requiredParams;
    }

    // Rethrows the given exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so it never fails; the caller receives the exception
        // under its real type.
        throw (T) thrown;
    }
}
