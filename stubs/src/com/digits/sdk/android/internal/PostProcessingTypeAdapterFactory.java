// Stand-in for the Digits SDK (not served by Maven Central): com.digits.sdk.android.internal.PostProcessingTypeAdapterFactory.
// Only its PostProcessable type is used (by models.Invite): a model that mends itself after it is read.
package com.digits.sdk.android.internal;

public class PostProcessingTypeAdapterFactory {

    public interface PostProcessable {
        void postProcess();
    }
}
