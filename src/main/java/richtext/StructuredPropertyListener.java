package richtext;

import processor.StructuredPropertyProcessor;

/** The annotation button's name for {@link StructuredPropertyProcessor} (the same two callbacks). */
public interface StructuredPropertyListener extends StructuredPropertyProcessor {
}
