/*
 * Remote recovery session whose finish action is a SecondFactorPromptCTask, built from the client,
 * port and intent it is given. That task resets the control's cache manager when cancelled.
 */
package secondfactor.prompt;

import AlvoVik.LorvaViaClient;

import app.lorvavia.ModelRegistry;
import app.lorvavia.RecoverySession;
import app.lorvavia.RemoteRecoverySession;

/**
 * Prompt for a remote recovery session.
 */
public class SecondFactorPromptC extends RemoteRecoverySession
{
	public SecondFactorPromptC(ModelRegistry r, String ibAlias)
	{
		super(r, ibAlias);
	}

	@Override
	public RecoverySession.FinishRecoveryAction createFinishAction(LorvaViaClient ibk, String port, String intent)
	{
		return new SecondFactorPromptCTask(this, ibk, port, intent);
	}

// =========================================================================================================================================
}
