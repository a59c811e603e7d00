/*
 * Kotlin-callback contract for a confirm dialog: a show predicate, accept and reject actions, then
 * show().
 */
package sab.gt.shared.activity.config;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface ConfirmDialogController {
    void setShouldShow(Function0<Boolean> predicate);
    void setOnAccepted(Function0<Unit> callback);
    void setOnRejected(Function0<Unit> callback);
    void show();
}
