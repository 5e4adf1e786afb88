/*
 * Streams a media file from a content URI as a request body of fixed, declared length, and posts
 * upload progress to the client's main handler. The constructor accepts only a positive length.
 * writeTo opens the source through the controller's content resolver and copies it to the sink in
 * 64 KiB chunks. It fails as soon as the stream yields more bytes than declared, and it reports to
 * Assert.illegalState if the stream yields fewer.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class MediaRequestBody extends StreamingRequestBody {
    public final MediaType contentType;

    public final long length;

    public final UploadSource source;

    public final UploadCallback callback;

    /**
     * A length below 1 goes to Assert.requireFailed, and the throw null ends that path abruptly,
     * because the three final fields are left unassigned on it.
     */
    public MediaRequestBody(MediaType contentType, long contentLength, UploadSource source, UploadCallback callback) {
        this.callback = callback;
        if (contentLength >= 1) {
            this.contentType = contentType;
            this.length = contentLength;
            this.source = source;
            return;
        }
        Assert.requireFailed("invalid media request body");
        throw null;
    }

        @Override
        public final long contentLength() {
            return this.length;
        }

        @Override
        public final MediaType contentType() {
            return this.contentType;
        }

        @Override
        public final void writeTo(RequestBodySink sink) throws IOException {
            UploadCallback context = this.callback;
            ChatManager client = context.client;
            byte[] buffer = new byte[65536];
            long available = this.length;
            long written = 0;
            int lastPercent = -1;
            UploadSource source = this.source;
            // Try-with-resources closes the stream even when a size check throws partway through
            // the copy.
            try (InputStream input = source.controller.contentResolver.openInputStream(source.session.sourceUri)) {
                // ContentResolver.openInputStream can return null, and that case is turned into an
                // IOException instead of failing later on read.
                if (input == null) throw new IOException("media_source_unavailable");
                while (true) {
                    int read = input.read(buffer);
                    if (read < 0) break;
                    // A zero-byte read does not end the loop; only a negative result marks end of
                    // stream.
                    if (read == 0) continue;
                    written += read;
                    // The check comes before sink.write, so bytes beyond the declared length never
                    // reach the sink.
                    if (written > available) throw new IOException("media_source_size_changed");
                    sink.write(read, buffer);
                    int percent = ValueEquality.percent(written, available);
                    // A task is posted only when the whole percentage changes, so many reads
                    // within the same percent post a single update.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        client.mainHandler.post(new UploadProgressTask(
                                client, context.generation,
                                (PendingUpload) context.state,
                                written, available));
                    }
                }
            }
            // A short stream gets no final progress update; it is handed to Assert.illegalState
            // instead.
            if (written != available) {
                Assert.illegalState("media_source_size_changed");
                return;
            }
            // Make sure the final progress update is always delivered.
            if (lastPercent < 100) {
                client.mainHandler.post(new UploadProgressTask(
                        client, context.generation, (PendingUpload) context.state,
                        written, available));
            }
        }
    }
