/*
 * Login subscription for a client: dismissing the login screens invalidates the impact menu items
 * asynchronously, and each startup-parameter request returns new default app hooks.
 */
package app.alratix;

import app.appsetup.DefaultAppHooks;

import app.client.Client;
import app.client.LoginSubscription;

import app.impact.ImpactMenuItems;

import shared.app.FyiCounterHandler;

public class ShutdownPlatform
          extends LoginSubscription
{
	public ShutdownPlatform(Client client)
	{
		super(client);
	}

	@Override
	public void dismissLoginScreens()
	{
		ImpactMenuItems.INSTANCE.invalidateAsync();
	}

	@Override
	public FyiCounterHandler createStartupParams()
	{
		return new DefaultAppHooks();
	}
}
