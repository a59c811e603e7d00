/*
 * Provides one lazily created CachedImageLoader that fetches images through an
 * SsoLogoDownloadAgent; getInstance builds it on first use.
 */
package app.network;

import app.files.CachedImageLoader;

import ixrivik.SsoLogoDownloadAgent;

public class SsoAuthImageLoader extends CachedImageLoader
{
	public SsoAuthImageLoader()
	{
		super("SSOAuthImageLoader", new SsoLogoDownloadAgent());
	}

	public static SsoAuthImageLoader instance;

	public static SsoAuthImageLoader getInstance()
	{
        if (instance == null)
            instance = new SsoAuthImageLoader();

        return instance;
    }
}
