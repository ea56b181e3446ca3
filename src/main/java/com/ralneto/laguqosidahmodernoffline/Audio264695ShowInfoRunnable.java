package com.ralneto.laguqosidahmodernoffline;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * cleared.
 */
final class Audio264695ShowInfoRunnable implements Runnable {
	final Audio264695 this$0;
	final AudioItem val$currentItem;

	Audio264695ShowInfoRunnable(Audio264695 paramAudioItem,
			AudioItem paramAudioItem2) {
		this$0 = paramAudioItem;
		val$currentItem = paramAudioItem2;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.gettingTrackItem = null;
		this$0.trackInfoTitle = val$currentItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$currentItem.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
