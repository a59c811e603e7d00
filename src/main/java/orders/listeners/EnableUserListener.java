package orders.listeners;

import AlvoVik.SecondFactorType;

import android.graphics.Bitmap;

import app.lorvavia.EnableUserModel;

import java.util.ArrayList;

/**
 * Adds list, second-factor and QR-code steps on top of the loaded/failed callbacks.
 */
public interface EnableUserListener extends ActivateListener {
    void onListReady(ArrayList list);
    void onSecondFactorRequested(EnableUserModel.SendPhoneResult sendPhoneResult);
    void showQrCode(SecondFactorType device, String challenge, Bitmap qrCode, String text);
}
