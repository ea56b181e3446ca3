package com.ralneto.laguqosidahmodernoffline;

/**
 * Binds one AudioItem to a metadata fetch and hands the results back to the activity.
 */
final class MetadataDownloadCallback
    implements MetadataFetchTask.DownloadCallback
{

    MetadataDownloadCallback(Audio264688 audio264688, AudioItem audioitem)
    {
        super();
        this.activity = audio264688;
        item = audioitem;
    }

    /**
     * Only a bad page and an HTTP error keep the text as lastBadHtml. Any other code is ignored.
     */
    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        default:
            return;

        case MetadataFetchTask.ERROR_BAD_PAGE: 
        case MetadataFetchTask.ERROR_HTTP_STATUS: 
            activity.lastBadHtml = s;
            break;
        }
    }

    @Override
    public final void onDownloaded(StreamMetadata streammetadata)
    {
        activity.showTrackInfo(item, streammetadata);
    }

    final Audio264688 activity;
    private final AudioItem item;
}
