/*
 * Passes a MetadataFetchTask result for one item to Audio264680. Success goes to showTrackInfo
 * with that item, and two kinds of failure store their text in lastBadHtml.
 */
package com.ralneto.laguqosidahmodernoffline;

final class Audio264680MetadataListener
    implements MetadataFetchTask.DownloadCallback
{
    final Audio264680 outer;
    /**
     * Captured when the request starts, so the result is shown against the item it was fetched
     * for.
     */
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
     * A bad page and an HTTP error keep the message in lastBadHtml. Every other code is ignored.
     */
    @Override
    public final void onError(String s, int i)
    {
        
        switch (i) {
		// Placing default first only breaks out for other codes; the two cases below still match.
		default:
		break;
        case MetadataFetchTask.ERROR_BAD_PAGE:
        case MetadataFetchTask.ERROR_HTTP_STATUS:
        	outer.lastBadHtml = s;
			break;
		}
    }
}
