package lorvavia.impl;

/**
 * A callback of the authenticator's session requests (SessionCallback): its errors come through
 * AllowedFeatures.
 */
public interface ConditionHost extends AllowedFeatures {
}
