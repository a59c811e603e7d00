/*
 * Local recovery session whose finish action is a SecondFactorPromptBTask, built from the client,
 * port and intent it is given. That task resets the control's cache manager when cancelled.
 */
package secondfactor.prompt;

import AlvoVik.LorvaViaClient;

import app.lorvavia.LocalRecoverySession;
import app.lorvavia.ModelRegistry;
import app.lorvavia.RecoverySession;

/**
 * Prompt for a local recovery session.
 */
public class SecondFactorPromptB extends LocalRecoverySession
{
	public SecondFactorPromptB(ModelRegistry r, String ibAlias)
	{
		super(r, ibAlias);
	}

	@Override
	public RecoverySession.FinishRecoveryAction createFinishAction(LorvaViaClient ibk, String port, String intent)
	{
		return new SecondFactorPromptBTask(this, ibk, port, intent);
	}

// =========================================================================================================================================
}
