package app.command;

/**
 * Marks a response handler whose reply is matched to its request by the request's tag.
 * It adds no members: the handling itself is ResponseHandler's.
 */
public interface ResponseTag {
}
