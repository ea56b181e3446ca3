package com.ralneto.laguqosidahmodernoffline;

/**
 * Passes downloaded metadata for one item to Audio264676.
 */
final class TrackInfoDownloadListener implements MetadataFetchTask.DownloadCallback {
    TrackInfoDownloadListener(Audio264676 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    // com.ralneto.laguqosidahmodernoffline.MetadataFetchTask.DownloadCallback
    
    @Override
    public final void onDownloaded(StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onError(String html, int code) {
        // Only a bad page and an HTTP error keep the returned address on the activity. Every failure clears
        // the request and ends in the error toast.
        switch (code) {
            default:
                break;
            case MetadataFetchTask.ERROR_HTTP_STATUS:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                audio.lastBadHtml = html;
                break;
        }
        audio.trackInfoTask = null;
        audio.fetchingAudioItem = null;
        audio.handler.post(new TrackInfoErrorRunnable(audio));
    }
    
    final Audio264676 audio;
    final AudioItem item;
}
