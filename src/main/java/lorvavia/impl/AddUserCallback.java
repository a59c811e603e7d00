package lorvavia.impl;

/**
 * The callback of the last enable-user step (finish2 / finishWithSms); its errors come through
 * AllowedFeatures.
 */
public interface AddUserCallback extends AllowedFeatures {
}
