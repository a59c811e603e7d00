/*
 * Declares what the MTA controller needs from its backing logic: the current and saved alerts,
 * refresh, check-then-run, the selected contract, int-keyed flags and the host-built dialog.
 */
package app.mta;

import android.app.Dialog;

import alerts.AlertInfo;

import app.contract.state.ContractSelectedParcelable;

import fyi.config.FyiSettingConf;

public interface MtaHost {
    FyiSettingConf getAlertData();

    AlertInfo getOrLoadAlert();

    void refreshAlert();

    void checkThenRun(boolean closeOnSuccess, Runnable closeRunnable);

    Boolean getFlag(int id);

    void setFlag(int id, Boolean flag);

    Dialog createDialog();

    void setResultInfo(ContractSelectedParcelable contractInfo);

    AlertInfo getCurrentAlert();
}
