package app.network;

import files.BaseImageLoader;

import ixrivik.DownloadRequest;
import ixrivik.SsoLogoDownloadAgent;

/**
 * Lazily created singleton image loader that uses SsoLogoDownloadAgent.
 */
public class SsoAuthImageLoader extends BaseImageLoader
{
	public SsoAuthImageLoader()
	{
		super("SSOAuthImageLoader", new SsoLogoDownloadAgent());
	}

	public static SsoAuthImageLoader instance;

	/**
	 * Not synchronized: concurrent first calls may each create an instance.
	 */
	public static SsoAuthImageLoader getInstance()
	{
        if (instance == null)
            instance = new SsoAuthImageLoader();

        return instance;
    }

	@Override
	public boolean accepts(DownloadRequest request)
	{
		// Always returns false, so this loader accepts no download request.
		return false;
	}
}
