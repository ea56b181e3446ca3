/*
 * Carries a MetadataFetchTask result for one item back to Audio264674. Success opens the dialog
 * through showTrackInfoDialog, and two kinds of failure store their response text in lastBadHtml.
 */
package com.ralneto.laguqosidahmodernoffline;

/**
 * Forwards downloaded metadata to the owner together with the item it was requested for.
 */
final class Audio264675MetadataListener implements MetadataFetchTask.DownloadCallback
{
    final Audio264674 owner;
    /**
     * Captured when the request starts, so a late result still pairs with the item it was fetched
     * for.
     */
    final AudioItem item;

    Audio264675MetadataListener(Audio264674 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(StreamMetadata streammetadata)
    {
        owner.showTrackInfoDialog(item, streammetadata);
    }

    @Override
    public final void onError(String response, int code)
    {
        // Only a bad page and an HTTP error keep the response in lastBadHtml; every other code is ignored.
        switch (code)
        {
        // Placing default first only makes it return at once; the two cases below still match
        // their codes.
        default:
            return;

        case MetadataFetchTask.ERROR_BAD_PAGE: 
        case MetadataFetchTask.ERROR_HTTP_STATUS: 
            // Overwrites earlier text; failures of other kinds keep what was stored before.
            owner.lastBadHtml = response;
            break;
        }
    }
}
