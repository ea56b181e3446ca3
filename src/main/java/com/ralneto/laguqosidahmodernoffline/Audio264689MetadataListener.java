/*
 * Passes a MetadataFetchTask result for one item to Audio264689. Success goes to showTrackInfo,
 * and two kinds of failure store their text in lastBadHtml.
 */
package com.ralneto.laguqosidahmodernoffline;

final class Audio264689MetadataListener implements MetadataFetchTask.DownloadCallback {
    final Audio264689 outer;
    /**
     * Captured when the request starts, so the result is shown against the item it was fetched
     * for.
     */
    final AudioItem item;

    Audio264689MetadataListener(Audio264689 audio264689, AudioItem audioitem) {
        outer = audio264689;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(StreamMetadata streammetadata) {
        // On success, the loaded metadata is passed to the outer activity together with the item.
        outer.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only a bad page and an HTTP error keep the failure text in lastBadHtml; other codes are ignored.
        switch (i) {
            case MetadataFetchTask.ERROR_HTTP_STATUS:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                {
                    // Overwrites text saved by any earlier failure; other codes leave it
                    // unchanged.
                    outer.lastBadHtml = s;
                    break;
                }
            default:
                break;
        }
    }
}
