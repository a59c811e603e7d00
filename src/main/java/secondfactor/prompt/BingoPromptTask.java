/*
 * Activate action for the second-factor prompt, built as an inner instance of that prompt through
 * the qualified super call. Cancelling it resets the control's cache manager.
 */
package secondfactor.prompt;

import AlvoVik.LorvaViaClient;

import app.lorvavia.EnableUserModel;

import control.Control;

public class BingoPromptTask
          extends EnableUserModel.ActivateAction
{
	public final BingoSecondFactorPrompt outer;

	public BingoPromptTask(BingoSecondFactorPrompt prompt, LorvaViaClient client, String callback, String session)
	{
		prompt.super(client, callback, session);
		this.outer = prompt;
	}

	@Override
	public void onCancel()
	{
		Control.getInstance().getCacheManager().reset();
	}
}
