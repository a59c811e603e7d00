/*
 * Implements IxriVik.DownloadAgent by passing every fetch, with or without an etag, straight to
 * ChartImage's image loaders together with the caller's callback.
 */
package ixrivik;

import display.FileFetcher.FetchCallback;

import chart.ChartImage;

public class UrlDownloadAgent implements IxriVik.DownloadAgent {
    @Override
    public void fetchUrl(String url, FetchCallback callback) {
        ChartImage.loadImage(null, url, callback);
    }

    @Override
    public void fetchUrlWithTag(String url, String etag, FetchCallback callback) {
        ChartImage.loadImageWithTag(url, etag, callback);
    }
}
