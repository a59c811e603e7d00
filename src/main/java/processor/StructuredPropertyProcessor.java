package processor;

import sab.gt.shared.structuredproperty.StructuredPropertyResponse;

/**
 * Gets the outcome of a structured property (compliance annotation) request: the parsed response,
 * or the reason it failed.
 */
public interface StructuredPropertyProcessor {
    void onFailure(String message);

    void onResponse(StructuredPropertyResponse response);
}
