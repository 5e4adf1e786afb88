/*
 * Holds what is needed to work on one named asset and a target file: an executor, a callback and a
 * key chosen by API level. postTask wraps work in an AssetTask bound to this object and hands it
 * to the executor. openAssetStream opens the asset through its file descriptor.
 */
package unnamed;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class AssetExtractor {
    public AssetEntry[] entries;
    public final ResultCallback callback;
    public final String name;
    public final File file;
    public final Executor executor;
    public final byte[] key;
    public byte[] signature;
    public boolean loaded = false;

    /**
     * Returns null on FileNotFoundException, so callers must check for null. When the message
     * mentions "compressed", which is how openFd fails for assets stored compressed, the callback
     * is also finished at once.
     */
    public final FileInputStream openAssetStream(AssetManager assetManager, String assetName)
            throws IOException {
        try {
            return assetManager.openFd(assetName).createInputStream();
        } catch (FileNotFoundException e2) {
            String fileNotFoundException = e2.getMessage();
            if (fileNotFoundException != null
                    && fileNotFoundException.contains("compressed"))
            {
                callback.onFinished();
            }
            return null;
        }
    }

    public final void postTask(int i, Serializable runnable) {
        // The task runs on whatever thread the executor uses; with DirectExecutor it runs before
        // this method returns.
        executor.execute(new AssetTask(this, i, runnable));
    }

    public AssetExtractor(AssetManager assetManager, Executor executor, ResultCallback callback, String name, File file) {
        this.executor = executor;
        this.callback = callback;
        this.name = name;
        this.file = file;
        // Picks the key from ConsentStore by API level: one array for 31 and up, another for 29
        // and 30, and null below 29.
        if (Build.VERSION.SDK_INT >= 31) {
            this.key = ConsentStore.versionForSdk31;
        } else if (Build.VERSION.SDK_INT == 29 || Build.VERSION.SDK_INT == 30) {
            this.key = ConsentStore.versionForSdk29;
        } else {
            this.key = null;
        }
    }
}
