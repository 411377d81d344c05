// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.upstream.UriLoadable.
// Only its Parser type is used: it turns a loaded stream into an object.
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

public final class UriLoadable {

    public interface Parser<T> {
        T parse(String connectionUrl, InputStream inputStream) throws IOException;
    }
}
