package com.ralneto.laguqosidahmodernoffline;

final class Audio264689$18 implements Runnable {
    final Audio264689 outer;
    final AudioItem item;

    Audio264689$18(Audio264689 audio264689, AudioItem audioitem) {
        outer = audio264689;
        item = audioitem;
    }

    @Override
    public final void run() {
        // This fallback shows the dialog with only the item's title and description; artist,
        // album, year and shoutcast are left empty.
        outer.removeDialog(3);
        Audio264689.access$5100(outer);
        Audio264689.access$5300(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio264689.access$4900(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
