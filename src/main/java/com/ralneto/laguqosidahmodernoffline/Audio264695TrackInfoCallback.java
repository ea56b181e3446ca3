package com.ralneto.laguqosidahmodernoffline;

/**
 * Closes dialog 3 and shows dialog 2 with the fetched artist, album and year when present.
 */
final class Audio264695TrackInfoCallback implements TrackInfoCallback {
	final Audio264695 this$0;
	final AudioItem val$currentItem;

	Audio264695TrackInfoCallback(Audio264695 paramAudioItem,
			AudioItem paramAudioItem2) {
		this$0 = paramAudioItem;
		val$currentItem = paramAudioItem2;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.gettingTrackItem = null;
		this$0.trackInfoTitle = val$currentItem.title;
		if (paramTrackInfo != null) {
			this$0.trackInfoArtist = paramTrackInfo.artist;
			this$0.trackInfoAlbum = paramTrackInfo.album;
			this$0.trackInfoYear = paramTrackInfo.year;
		}else
		{

			// A null result clears these fields, so values from an earlier track are not shown.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$currentItem.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
