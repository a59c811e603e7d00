package orders.listeners;

import AlvoVik.SecondFactorType;

import android.graphics.Bitmap;

import app.lorvavia.EnableUserModel;

import java.util.ArrayList;

/**
 * Adds the second-factor list, the phone step and the second-factor challenge on top of the
 * login / activation results (the names LorvaViaEnableUserController implements).
 */
public interface EnableUserListener extends ActivateListener {
    /** The offered second factors, encoded (EncryptedToken list). */
    void onAuthListReceived(ArrayList authList);

    void onSendPhoneResult(EnableUserModel.SendPhoneResult result);

    /** The login needs a second factor: its type, the challenge text, its QR code and where it was sent. */
    void onLoginSecondFactor(SecondFactorType secondFactorType, String message, Bitmap bitmap, String transferTo);
}
