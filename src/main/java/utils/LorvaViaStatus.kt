package utils

import AlvoVik.LorvaViaClient
import app.lorvavia.LorvaViaModel
import lorvavia.LorvaViaPlatformAccessor
import sab.gt.app.TwsApp

/**
 * Whether the authenticator is activated on this device (the state stored at activation).
 */
class LorvaViaStatus private constructor() {

    fun isActivated(): Boolean =
        LorvaViaClient.isAppActivatedLite2(LorvaViaModel.isDebugMode(), LorvaViaPlatformAccessor(TwsApp.instance()))

    companion object {
        @JvmField
        val instance = LorvaViaStatus()
    }
}
