/*
 * Enable-user model whose activate actions are BingoPromptTask instances, which reset the cache on
 * cancel. Its second-factor result loads a bitmap from the given URL and reports type BINGO
 * whatever type is passed in.
 */
package secondfactor.prompt;

import AlvoVik.LorvaViaClient;
import AlvoVik.SecondFactorType;

import android.graphics.Bitmap;

import app.lorvavia.EnableUserModel;
import app.lorvavia.ModelRegistry;

public class BingoSecondFactorPrompt extends EnableUserModel
{
	public BingoSecondFactorPrompt(ModelRegistry modelRegistry, String segment)
	{
		super(modelRegistry, segment);
	}

	@Override
	public ActivateAction createActivateAction(LorvaViaClient client, String enrollmentCode, String payload)
	{
		return new BingoPromptTask(this, client, enrollmentCode, payload);
	}

	@Override
	public SecondFactorResult createBingoSecondFactor(SecondFactorType verCode, String version, String url)
	{
          Bitmap bitmap = loadBitmap(url);
          return new SecondFactorResult(SecondFactorType.BINGO, version, bitmap, url);
		
	}
}
