/*
 * Starts a screen that hosts IxneDexHostFragment and passes it a fallback flag: createStartIntent
 * packs the flag into a bundle under the ARGUMENTS extra, and createHostFragment reads that same
 * extra back as the fragment's arguments. The title is set after the base onCreateGuarded has run.
 */
package sab.gt.activity.lorvavia.enableuser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.compat.AndroidResources;

import sab.gt.activity.lorvavia.LorvaViaActivity;
import sab.gt.app.R;

public class IxneDexActivity extends LorvaViaActivity<IxneDexHostFragment>
{
    private static final String ARGUMENTS = "sab.gt.activity.lorvavia.enableuser.Arguments";

    @Override
    public IxneDexHostFragment createHostFragment()
    {
        IxneDexHostFragment result = new IxneDexHostFragment();

        Intent intent = getIntent();

        // If the intent lacks the extra, getBundleExtra yields null and the fragment gets no
        // arguments.
        result.setArguments(intent.getBundleExtra(ARGUMENTS));

        return result;
    }

    public static Intent createStartIntent(Context context, boolean startAsFallback)
    {
        Intent result = new Intent(context, IxneDexActivity.class);
        result.putExtra(ARGUMENTS, IxneDexHostFragment.createBundle(startAsFallback));

        return result;
    }

    public static void startIxneDexActivity(Context context, boolean startAsFallback)
    {
        Intent intent = createStartIntent(context, startAsFallback);
        context.startActivity(intent);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {
        super.onCreateGuarded(savedInstanceState);
        setTitle(AndroidResources.getString(R.string.LORVAVIA_RECOVERY_TITLE));
    }
}
