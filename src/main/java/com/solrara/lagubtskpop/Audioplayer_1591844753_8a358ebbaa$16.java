package com.solrara.lagubtskpop;

/* Anonymous class */
final class Audioplayer_1591844753_8a358ebbaa$16 implements Fetcher.ResultCallback {
    final Audioplayer_1591844753_8a358ebbaa outer;
    final AudioItem audioItem;

    Audioplayer_1591844753_8a358ebbaa$16(Audioplayer_1591844753_8a358ebbaa outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onResult(FetchResult fr) {
        // outer is passed explicitly because applyFetchResult is static.
        Audioplayer_1591844753_8a358ebbaa.applyFetchResult(outer, audioItem, fr);
    }
    
    @Override
    public final void onError(String message, int errorType) {
        // Only these two error codes keep their message.
        if (errorType == -3 || errorType == -1)
            outer.fetchErrorMessage = message;
    }
}
