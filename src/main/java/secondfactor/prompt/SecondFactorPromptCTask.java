/*
 * Finish action of the remote recovery prompt, created as an inner instance of the given session
 * through the qualified super call. It keeps the session in outer, and cancelling it resets the
 * control's cache manager.
 */
package secondfactor.prompt;

import AlvoVik.LorvaViaClient;

import app.lorvavia.RecoverySession;

import control.Control;

/**
 * Finish action of a remote recovery session.
 */
public class SecondFactorPromptCTask extends RecoverySession.FinishRecoveryAction
{
	public final SecondFactorPromptC outer;

	public SecondFactorPromptCTask(SecondFactorPromptC i, LorvaViaClient ibk, String port, String intent)
	{
		i.super(ibk, port, intent);
		this.outer = i;
	}

	@Override
	public void onCancel()
	{
		Control.getInstance().getCacheManager().reset();
	}

// =========================================================================================================================================
}
