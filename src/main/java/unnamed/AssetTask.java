/*
 * Holds a result code and a Serializable payload until run hands both to the extractor's callback,
 * so the report can be posted and delivered later.
 */
package unnamed;

import java.io.Serializable;

/**
 * Reports a result code and its data to the extractor's callback.
 */
public final class AssetTask implements Runnable {
    public final AssetExtractor extractor;
    public final int code;
    public final Serializable data;

    public AssetTask(AssetExtractor extractor, int code, Serializable data) {
        this.extractor = extractor;
        this.code = code;
        this.data = data;
    }

    @Override
    public void run() {
        extractor.callback.onResult(code, data);
    }
}
