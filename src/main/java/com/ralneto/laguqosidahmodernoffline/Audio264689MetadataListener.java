package com.ralneto.laguqosidahmodernoffline;

final class Audio264689MetadataListener implements MetadataFetchTask.DownloadCallback {
    final Audio264689 outer;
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
        // Only codes -3 and -1 keep the failure text in lastBadHtml; other codes are ignored.
        switch (i) {
            case -3:
            case -1:
                {
                    outer.lastBadHtml = s;
                    break;
                }
            default:
                break;
        }
    }
}
