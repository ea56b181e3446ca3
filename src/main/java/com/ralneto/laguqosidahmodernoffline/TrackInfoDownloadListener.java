package com.ralneto.laguqosidahmodernoffline;

/**
 * Passes downloaded metadata for one item to Audio264676.
 */
final class TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {
    TrackInfoDownloadListener(Audio264676 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    // com.ralneto.laguqosidahmodernoffline.MetadataFetchTask.DownloadListener
    
    @Override
    public final void onDownloaded(PlaylistResult playlistResult) {
        Audio264676.handleTrackMetadata(audio, item, playlistResult);
    }
    
    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML on the activity. All other codes are
        // ignored.
        switch (code) {
            default:
                break;
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
        }
    }
    
    final Audio264676 audio;
    final AudioItem item;
}
