package com.ralneto.laguqosidahmodernoffline;

final class Audio264689$16 implements MetadataFetcher.DownloadCallback {
    final Audio264689 outer;
    final AudioItem item;

    Audio264689$16(Audio264689 audio264689, AudioItem audioitem) {
        outer = audio264689;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata streammetadata) {
        // On success, the loaded metadata is passed to the outer activity together with the item.
        Audio264689.access$3100(outer, item, streammetadata);
    }

    @Override
    public final void onFailure(String s, int i) {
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
