/*
 * Loads remote files through a DownloadAgent and tells weakly held listeners, on the UI thread,
 * when a file is stored. requestFile marks the URL as pending and asks the subclass for local
 * entries. onRemoteListed takes the first entry, and downloadFile chooses a path. A valid local
 * entry with an etag is refreshed on the executor and compared with the remote etag by checkEtag.
 * Without one, fetchFile downloads the file and onFileLoaded stores it through storeFile. The
 * pending list blocks repeat requests for a URL until some path calls removePending.
 */
package ixrivik;

import app.config.AppServices;

import android.content.Context;

import text.CoreUtils;

import threads.BaseWorkerThread;

import display.FileFetcher.FetchCallback;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import shared.app.BaseTwsPlatform;

import utils.MessageUtils;

public abstract class IxriVik {
    /**
     * Holds WeakReference entries to listeners; the copy-on-write list lets notifyListeners
     * iterate while listeners are added or removed.
     */
    public final List listeners = new CopyOnWriteArrayList();
    /**
     * Holds the URLs in progress. requestFileInternal checks and adds under this list's lock, so
     * concurrent requests for one URL start only one load.
     */
    public final List pending = new CopyOnWriteArrayList();
    /**
     * Taken when the object is constructed, so AppServices must already provide its services by
     * then.
     */
    public final Context context = AppServices.getInstance().getServices().getApplicationContext();
    public final ExecutorService executor;

    public final DownloadAgent agent;

    public IxriVik(final String threadName, int numThread, DownloadAgent agent) {
        // All numThread pool threads are BaseWorkerThread instances with the same name.
        executor = Executors.newFixedThreadPool(numThread, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable run) {
                return new BaseWorkerThread(run, threadName);
            }
        });
        this.agent = agent;
    }

    public abstract void storeFile(String url, String name, String etag, byte[] content, Runnable runnable);

    public abstract void fetchRemoteList(String url, String name, ListCallback callback);

    public abstract boolean isLocalValid(RemoteFile info);

    public abstract void markLocalUsed(RemoteFile info);

    public void onLocalMissing(String url) {}

    public void addListener(LoaderListener listener) {
        // Compares by identity, so adding the same listener twice keeps a single entry.
        boolean isNew = true;
        for (Iterator ii = listeners.iterator(); ii.hasNext();) {
            if (listener == ((WeakReference) ii.next()).get()) {
                isNew = false;
                break;
            }
        }
        if (isNew) {
            listeners.add(new WeakReference(listener));
        }
        // Walks backwards so that removing index ii does not shift entries still to be checked;
        // this is the only place where cleared references are dropped.
        for (int ii = listeners.size() - 1; ii >= 0; ii--) {
            WeakReference ref = (WeakReference) listeners.get(ii);
            if (ref.get() == null) {
                listeners.remove(ii);
            }
        }
    }

    public void removePending(String url) {
        synchronized (pending) {
            pending.remove(url);
        }
    }

    public void clearPending() {
        // Unlike removePending and requestFileInternal, this clears the list without taking its
        // lock.
        pending.clear();
    }

    public int getListenerCount() {
        return listeners.size();
    }

    public void removeListener(LoaderListener listener) {
        // Only the first reference to this listener is removed; any reference already cleared
        // stays until the next addListener.
        WeakReference ref = null;
        for (Iterator ii = listeners.iterator(); ii.hasNext();) {
            WeakReference r = (WeakReference) ii.next();
            if (listener == r.get()) {
                ref = r;
                break;
            }
        }
        if ( ref != null) {
            listeners.remove(ref);
        }
    }

    public final List getListeners() {
        // Returns the live list, not a copy.
        return listeners;
    }

    public void loadLocalFile(final RemoteFile info) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                refreshLocalFile(info);
            }
        };
        executor.execute(task);
    }

    public Context getContext() {
        return context;
    }

    public void requestFile(final String url, final String name) {
        // Always starts with the remote-list lookup; only requestFileInternal with doDownload true
        // skips it.
        requestFileInternal(url, name, false);
    }

    public void requestFileInternal(final String url, final String name, boolean doDownload) {
        synchronized (pending) {
            // A URL already pending is ignored, so the second caller learns of the file only
            // through the listeners.
            if (!pending.contains(url)) {
                pending.add(url);
                if (doDownload) {
                    // With no local entry, downloadFile calls onLocalMissing and then fetchFile.
                    downloadFile(null, url, name);
                }
                else {
                    fetchRemoteList(url, name, new ListCallback() {
                        @Override
                        public void onResult(List result) {
                            onRemoteListed(url, name, result);
                        }
                        
                    });
                }
            }
        }
    }

    public final void downloadFile(RemoteFile match, final String url, final String name) {
        // An entry for another URL is dropped and handled as missing. For example, an entry for
        // URL a while b is requested logs a warning, then calls onLocalMissing(b) and
        // fetchFile(b).
        if(match != null && !CoreUtils.stringsEqual(match.getUrl(), url)) {
            MessageUtils.logWarning(String.format("IxriVik.downloadFile: local %s refers to another URL=%s", match, url));
            match = null;
        }
        if (match == null) {
            onLocalMissing(url);
        }
        String etag = match != null ? match.getEtag() : null;
        // An entry whose etag is null does not call onLocalMissing, but it is still downloaded in
        // full.
        if (etag != null) {
            if (isLocalValid(match)) {
                loadLocalFile(match);
            }
            else {
                // A local entry that isLocalValid rejects ends the request here, with no fetch.
                removePending(url);
            }
        }
        else {
            fetchFile(url, name);
        }
    }

    public final void checkEtag(RemoteFile match, byte[] content, String type, String etag) {
        // Only the etags are compared; content and type are not used.
        final String name = match.getFileName();
        MessageUtils.logWithFlag(String.format("IxriVik.checkEtag: %s(%s) local etag=%s remote etag=%s", name, match.getUrl(), match.getEtag(), etag), true);
        // On the path from downloadFile the local etag is non-null, and a differing or null remote
        // etag triggers a full refetch.
        if (!match.getEtag().equals(etag)) {
            fetchFile(match.getUrl(), name);
        }
        else {
            removePending(match.getUrl());
        }
    }

    public void fetchFile(final String url, final String name) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The argument order here is loadFile(name, url), the reverse of fetchFile's.
                loadFile(name, url);
            }
        };
        executor.execute(task);
    }

    public final void refreshLocalFile(final RemoteFile match) {
        // Marks the local entry as used before the agent is asked whether it is still current.
        markLocalUsed(match);
        agent.fetchUrlWithTag(match.getUrl(), match.getEtag(), new FetchCallback() {

            @Override
            public void onData(byte[] content, String type, String etag) {
                checkEtag(match, content, type, etag);
            }
        });
    }

    public final void notifyListeners(String url, String name) {
        List<WeakReference> current = getListeners();
        for (WeakReference r : current) {
            LoaderListener l = (LoaderListener) r.get();
            if (l != null) {
                l.onFileReady(url, name);
            }
        }
    }

    public final void notifyListenersOnUi(final String url, final String name) {
        // Listener callbacks always run on the UI thread, whatever thread storeFile finishes on.
        BaseTwsPlatform.runOnUi(new Runnable() {
            @Override
            public void run() {
                notifyListeners(url, name);
            }
        });
    }

    public final void onRemoteListed(final String url, final String name, List list) {
        RemoteFile match;
        // Only the first listed entry is used, and an empty list goes down the missing-file path.
        if (MessageUtils.isEmptyCollection(list)) {
            match = null;
        }
        else {
            match = (RemoteFile) list.get(0);
        }
        downloadFile(match, url, name);
    }

    public final void onFileLoaded(String url, String name, byte[] content, String type, String etag) {
        MessageUtils.logWithFlag(String.format("Loading file: size=%s bytes, type=%s", content != null ? content.length : "null", type), true);
        // Null or empty content is neither stored nor announced, but the URL still leaves the
        // pending list.
        if (content != null && content.length > 0) {
            storeFile(url, name, etag, content, new Runnable() {
                @Override
                public void run() {
                    notifyListenersOnUi(url, name);
                }
            });
        }
        // Runs once storeFile returns, whether or not its runnable has notified listeners yet.
        removePending(url);
    }

    public final void loadFile(String name, final String url) {
        MessageUtils.logWithFlag("Loading file " + name, true);
        agent.fetchUrl(url, new FetchCallback() {
            public void onData(byte[] content, String type, String etag) {
                onFileLoaded(url, name, content, type, etag);
            }
        });
    }

    public interface LoaderListener {
        public void onFileReady(String url, String name);
    }

    public interface DownloadAgent {
        abstract void fetchUrl(String url, FetchCallback callback);

        abstract void fetchUrlWithTag(String url, String etag, FetchCallback callback);
    }

}
