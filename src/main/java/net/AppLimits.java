package net;

/**
 * Progress listener of an upload: the uploader reports how far it has got, in steps of its own.
 */
public interface AppLimits {

    void onProgress(int progress);
}
