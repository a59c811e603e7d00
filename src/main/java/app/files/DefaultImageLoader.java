/*
 * A lazily created single loader named "ImageLoader" that downloads through a URL download agent.
 */
package app.files;

import ixrivik.UrlDownloadAgent;

public class DefaultImageLoader extends CachedImageLoader {

    public static DefaultImageLoader instance;

    public DefaultImageLoader() {
        super("ImageLoader", new UrlDownloadAgent());
    }

    public static DefaultImageLoader getInstance() {
        if (instance == null) {
            instance = new DefaultImageLoader();
        }
        return instance;
    }

}
