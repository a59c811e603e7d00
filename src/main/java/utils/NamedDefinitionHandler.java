/*
 * Pairs a name with a FieldTags.ActionKey and forwards code lookup and text-to-tag lookup to that
 * key; applyItem adds the given tag to a message without consulting the key.
 */
package utils;

import fix.tag.FieldTags;
import fix.tag.FixTag;
import fix.message.ApiMessage;

public abstract class NamedDefinitionHandler
{
	public final FieldTags.ActionKey definition;
	public final String name;

	public NamedDefinitionHandler(String name, FieldTags.ActionKey definition)
	{
		this.name = name;
		this.definition = definition;
	}

	public int getCode()
	{
		return this.definition.getCode();
	}

	public FixTag findItem(String text)
	{
		return this.definition.findItem(text);
	}

	public void applyItem(ApiMessage message, FixTag tag)
	{
		message.addTag(tag);
	}
}
