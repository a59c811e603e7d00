package lorvavia.impl;

/**
 * The callback of the last enable-user step (finish / finishWithSms); its errors come through
 * AllowedFeatures.
 */
public interface AddUserCallback extends AllowedFeatures {
}
