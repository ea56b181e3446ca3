package com.ralneto.laguqosidahmodernoffline;

/**
 * Passes fetched stream metadata to the owner for display.
 */
final class TrackMetadataListener implements MetadataFetchTask.DownloadCallback
{
    final Audio264685 owner;
    final AudioItem item;

    TrackMetadataListener(final Audio264685 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(StreamMetadata data)
    {
        owner.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String url, int responseCode)
    {
        // Only codes -1 and -3 are recorded, storing the url in lastErrorHtml. Any other code is
        // ignored.
        switch (responseCode)
        {
            case -1:
            {
                owner.lastErrorHtml = url;
                break;
            }

            case -3:
            {
                owner.lastErrorHtml = url;
                break;
            }
        }
    }
}
