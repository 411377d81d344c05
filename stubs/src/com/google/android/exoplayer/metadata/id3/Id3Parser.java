// Stand-in for ExoPlayer 1.x (not served by Maven Central): com.google.android.exoplayer.metadata.id3.Id3Parser.
// The ID3 parser type for the metadata renderer.
package com.google.android.exoplayer.metadata.id3;

import com.google.android.exoplayer.metadata.MetadataParser;

import java.util.List;

public final class Id3Parser implements MetadataParser<List<Id3Frame>> {
}
