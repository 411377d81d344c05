// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.util.ManifestFetcher.
// Loads the manifest from its URL on a thread of its own and hands the parsed manifest, or the
// error, to the callback on the given looper.
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ManifestFetcher<T> {

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String manifestUrl;
    private final UriLoadable.Parser<T> parser;

    public ManifestFetcher(String manifestUrl, DataSource dataSource, UriLoadable.Parser<T> parser) {
        this.manifestUrl = manifestUrl;
        this.parser = parser;
    }

    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        final Handler handler = new Handler(callbackLooper);
        new Thread("ManifestFetcher") {
            @Override
            public void run() {
                try (InputStream in = new URL(manifestUrl).openStream()) {
                    final T manifest = parser.parse(manifestUrl, in);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSingleManifest(manifest);
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSingleManifestError(e);
                        }
                    });
                }
            }
        }.start();
    }
}
