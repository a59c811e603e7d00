/*
 * Base for "SD" messages: runs init, then adds the filter-name tag.
 */
package lookup.parsers;

import fix.tag.FieldTags;

import fix.message.ApiMessage;

public abstract class SdRequest extends ApiMessage
{
	public SdRequest(String filterName)
	{
		super("SD");
      init();
      add(FieldTags.FILTER_NAME.of(filterName));
	}
}
