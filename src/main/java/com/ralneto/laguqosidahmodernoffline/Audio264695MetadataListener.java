package com.ralneto.laguqosidahmodernoffline;

/**
 * Forwards downloaded metadata for the captured item to Audio264695.
 */
final class Audio264695MetadataListener implements
		MetadataFetchTask.DownloadCallback {
	final Audio264695 this$0;
	final AudioItem val$currentItem;

	Audio264695MetadataListener(Audio264695 paramAudioMain,
			AudioItem paramAudioItem) {
		this$0 = paramAudioMain;
		val$currentItem = paramAudioItem;
	}

	@Override
	public final void onDownloaded(StreamMetadata paramStreamMetadata) {
		this$0.showTrackInfo(val$currentItem, paramStreamMetadata);
	}

	@Override
	public final void onError(String paramString1, int paramInt) {
		// Only codes -1 and -3 keep the returned text in lastBadHtml. All other codes are ignored.
		switch (paramInt) {
		default:
			return;
		case -1:
		case -3:
			this$0.lastBadHtml = paramString1;
			return;
		}
	}
}
