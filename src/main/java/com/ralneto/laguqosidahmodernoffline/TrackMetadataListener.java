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
        // Only a bad page and an HTTP error are recorded, storing the url in lastErrorHtml. Any other code is
        // ignored.
        switch (responseCode)
        {
            case MetadataFetchTask.ERROR_BAD_PAGE:
            {
                owner.lastErrorHtml = url;
                break;
            }

            case MetadataFetchTask.ERROR_HTTP_STATUS:
            {
                owner.lastErrorHtml = url;
                break;
            }
        }
    }
}
