/*
 * An SD request that carries only the filter name set by SdRequest.
 */
package lookup.parsers;

public class FiltersRequest extends SdRequest
{
	public FiltersRequest(String filterName)
	{
		super(filterName);
	}
}
