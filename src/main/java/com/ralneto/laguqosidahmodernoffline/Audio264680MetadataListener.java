package com.ralneto.laguqosidahmodernoffline;

final class Audio264680MetadataListener
    implements MetadataFetchTask.DownloadCallback
{
    final Audio264680 outer;
    final AudioItem item;
    
    Audio264680MetadataListener(Audio264680 audio, AudioItem audioitem)
    {
        super();
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(StreamMetadata streammetadata)
    {
        outer.showTrackInfo(item, streammetadata);
    }

    /**
     * Codes -1 and -3 keep the message in lastBadHtml. Every other code is ignored.
     */
    @Override
    public final void onError(String s, int i)
    {
        
        switch (i) {
		default:
		break;
        case -1:
        case -3:
        	outer.lastBadHtml = s;
			break;
		}
    }
}
