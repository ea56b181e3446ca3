/*
 * Exercises a screen end to end. Each test opens the screen from the Launcher list, lets AppHost
 * deliver the service starts this causes, and then checks the shared AudioService, preferences,
 * dialogs, toasts and started activities. Subclasses supply the screen class and the resource ids
 * of its title and of two parallel arrays, titles and types, whose indexes are used here as
 * playlist positions. Every helper for a user action runs the host afterwards, so effects are
 * checked only once the started services and the main looper are idle.
 */
package com.ralneto.laguqosidahmodernoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The jobs of an audio screen, run through the screen class that each subclass names, opened from
 * the launcher as the app opens it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTest {
    /**
     * The screen's preferences file; shuffle and repeat choices are read from it by key.
     */
    private static final String PREFS = "com.ralneto.laguqosidahmodernoffline.AudioActivity";
    private final Class<? extends Activity> screen;
    private final int titleRes;
    /**
     * types and titles are parallel: index i of each describes the same entry, and indexOf on
     * types gives the position used in context menu items.
     */
    private final List<String> types;
    private final List<String> titles;
    AppHost host;
    ActivityController<? extends Activity> controller;
    Activity activity;

    AudioScreenTest(Class<? extends Activity> screen, int titleRes, int titlesRes, int typesRes) {
        this.screen = screen;
        this.titleRes = titleRes;
        this.titles = Arrays.asList(org.robolectric.RuntimeEnvironment.getApplication().getResources().getStringArray(titlesRes));
        this.types = Arrays.asList(org.robolectric.RuntimeEnvironment.getApplication().getResources().getStringArray(typesRes));
    }

    @Before
    public void openFromTheLauncher() throws Exception {
        // A new AppHost for each test starts StubServer and a fresh AudioService bound for the
        // screen.
        this.host = new AppHost();
        Activity launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        int position = 0;
        // Walks the launcher list until a row's item equals this screen's title; the position
        // found is the one clicked.
        while (!launcher.getString(this.titleRes).equals(list.getItemAtPosition(position))) {
            position++;
        }
        list.performItemClick(null, position, position);
        // Opens the screen with exactly the intent the launcher started, so any extras the
        // launcher adds reach the screen.
        open(shadowOf(launcher).getNextStartedActivity());
    }

    @After
    public void tearDown() {
        // Removes the property that the failing-page case sets, so it does not carry into later
        // tests.
        System.clearProperty("stub.status");
    }

    private void open(Intent intent) throws Exception {
        // Fails early when the launcher or a reopen targets another screen class.
        assertEquals(this.screen.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start, resume and visible; host.run then
        // delivers the service starts this causes.
        this.controller = Robolectric.buildActivity(this.screen, intent).setup();
        this.activity = this.controller.get();
        this.host.run();
        View root = this.activity.getWindow().getDecorView();
        // A fixed 480 by 2000 pixel layout gives the RecyclerView real row views, which
        // findViewHolderForAdapterPosition and row clicks need.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 2000);
    }

    private void click(int id) throws Exception {
        this.activity.findViewById(id).performClick();
        this.host.run();
    }

    private void menu(int id) throws Exception {
        shadowOf(this.activity).clickMenuItem(id);
        this.host.run();
    }

    /**
     * The menu item's id is the playlist position and its group picks the action. In these tests
     * group 6 opens track info, groups 1, 2 and 3 set the ringtone, notification and alarm sound,
     * and group 4 shares.
     */
    private void contextItem(int group, int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        this.activity.onContextItemSelected(item);
        this.host.run();
    }

    /** The track-info dialog, once the screen shows it. */
    private Dialog shownInfo() throws Exception {
        // Waits up to ten seconds, because the info lookup runs as a background task.
        this.host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private AudioItem playing() {
        return this.host.audioService.getCurrentItem();
    }

    @Test
    public void opensShowsItsPlaylistAndPlaysTheFirstTrack() {
        RecyclerView recycler = (RecyclerView) this.activity.findViewById(R.id.recycler);
        // Each podcast entry counts once more; for example, five types with one podcast give six
        // rows.
        int podcasts = (int) this.types.stream().filter("podcast"::equals).count();
        assertEquals(this.types.size() + podcasts, recycler.getAdapter().getItemCount());
        assertTrue(this.host.audioService.isPlaying());
        assertEquals(this.titles.get(0), playing().title);
        assertEquals(this.titles.get(0), ((TextView) this.activity.findViewById(R.id.track_title)).getText().toString());
        Notification shown = shadowOf((Service) this.host.audioService).getLastForegroundNotification();
        // The foreground notification's content intent must target this screen.
        assertEquals("a tap on the notification opens the screen", this.screen.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aTappedTrackPlays() throws Exception {
        RecyclerView recycler = (RecyclerView) this.activity.findViewById(R.id.recycler);
        // A holder exists for row 1 only because open laid out the window.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        this.host.run();
        assertEquals(this.titles.get(1), playing().title);
        assertTrue(this.host.audioService.isPlaying());

        // Destroying and reopening the screen must not restart the playlist, since the
        // AudioService outlives the activity.
        this.controller.pause().stop().destroy();
        open(new Intent(this.activity, this.screen));
        assertEquals("a fresh open leaves the playing track alone", this.titles.get(1), playing().title);
    }

    @Test
    public void playPausePreviousNextAndSeek() throws Exception {
        View time = this.activity.findViewById(R.id.time_current);
        click(R.id.pause);
        assertTrue(this.host.audioService.isPaused());
        // Running the main looper for 600 ms lets the blinking time reach its hidden phase while
        // paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("the time blinks while paused", View.INVISIBLE, time.getVisibility());
        click(R.id.play);
        assertTrue(this.host.audioService.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.next);
        assertEquals(this.titles.get(1), playing().title);
        click(R.id.prev);
        assertEquals(this.titles.get(0), playing().title);

        SeekBar seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true); 1500 ms fits within the 3000 ms
        // every source reports.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        this.host.run();
        assertEquals(1500, this.host.audioService.getPosition());
        // 1500 ms is 1 whole second, which is shown as "0:01".
        assertEquals("0:01", ((TextView) this.activity.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatAreSetByIndicatorsAndMenuAndRemembered() throws Exception {
        SharedPreferences prefs = this.activity.getSharedPreferences(PREFS, 0);
        // Each indicator click and menu choice is written to preferences at once and passed to
        // AudioService.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.host.audioService.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, this.host.audioService.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.host.audioService.getRepeatMode());

        // Reopening must restore the menu checks from preferences; onPrepareOptionsMenu is called
        // by hand to refresh them.
        this.controller.pause().stop().destroy();
        open(new Intent(this.activity, this.screen));
        Menu menu = ((Toolbar) this.activity.findViewById(R.id.toolbar)).getMenu();
        this.activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        int asset = this.types.indexOf("asset");
        Playlist playlist = this.host.audioService.getPlaylist();
        // Data sources built from file descriptors are keyed by offset, so the tag added below is
        // found when the screen reads the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = this.activity.getAssets().openFd(playlist.folder + "/" + playlist.getItem(asset).uri)) {
            // Only the artist tag is set, so the title falls back to the item's own title.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
        }
        contextItem(6, asset);
        Dialog info = shownInfo();
        assertEquals("no title tag: the item's title", playlist.getItem(asset).title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Stub Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(playlist.getItem(asset).description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        // Turned while the lookup runs: the restored dialog is prepared before the playlist is back.
        info.dismiss();
        // The lookup is requested again, and the activity is recreated before the lookup finishes.
        RoboMenuItem item = new RoboMenuItem(asset);
        item.setGroupId(6);
        this.activity.onContextItemSelected(item);
        this.activity = this.controller.recreate().get();
        // The platform restores the showing progress dialog; Robolectric's dialogs do not, so the test does.
        Dialog progress = ReflectionHelpers.callInstanceMethod(this.activity, "onCreateDialog", ClassParameter.from(int.class, 3));
        ReflectionHelpers.callInstanceMethod(this.activity, "onPrepareDialog", ClassParameter.from(int.class, 3), ClassParameter.from(Dialog.class, progress));
        // Either outcome is accepted, the info dialog or a toast; what is checked is that the
        // lookup still reaches an end after the recreate.
        BooleanSupplier ended = () -> ShadowToast.getLatestToast() != null
                || ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
        this.host.runUntil(ended);
        assertTrue("the lookup ends in the info dialog or a toast", ended.getAsBoolean());
    }

    /** Robolectric prepares a managed dialog only when it creates it, so each case opens the dialog once. */
    @Test
    public void trackInfoOfALiveStreamAndTheErrorToastWhenItsPageFails() throws Exception {
        int stream = this.types.indexOf("stream");
        contextItem(6, stream);
        Dialog streamInfo = shownInfo();
        String stats = ((TextView) streamInfo.findViewById(R.id.shoutcast_text)).getText().toString();
        // The figures come from the StubServer status page and are formatted by the screen into
        // listener and bitrate lines.
        assertTrue(stats, stats.contains("Listeners: 3 (2 unique)") && stats.contains("Bitrate: 128 kbps"));
        assertTrue(((TextView) streamInfo.findViewById(R.id.title_text)).getText().toString().contains("Qosidah Live - Stub Tone"));

        // Makes the next status lookup fail; the screen then shows its error toast instead of the
        // dialog.
        System.setProperty("stub.status", "fail");
        contextItem(6, stream);
        this.host.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmAfterThePermissionSteps() throws Exception {
        // SetRingtoneService copies into external storage, so storage is reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        // The media store provider from SetRingtoneServiceTest receives the insert; its uri is
        // what must become each default.
        SetRingtoneServiceTest.MediaStoreProvider store = Robolectric.buildContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class).create(info).get();
        ShadowContentResolver.registerProviderInternal("0@media", (ContentProvider) store);
        int asset = this.types.indexOf("asset");

        // The user has not let the app change system settings yet
        AppOpsManager appOps = (AppOpsManager) this.activity.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS denied, the first request shows a dialog whose positive button opens
        // the system settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextItem(1, asset);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        this.host.run();
        Intent settings = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Once the op is allowed and the settings screen returns, the screen requests storage
        // permission next, with request code 1.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(this.activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(this.activity).getLastRequestedPermission().requestCode);
        shadowOf(this.activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered to the screen's callback directly; host.run then runs the
        // SetRingtoneService start, and the ringtone default becomes the provider's uri.
        this.activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        this.host.run();
        assertEquals(store.uri, RingtoneManager.getActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_RINGTONE));

        // With both permissions already held, the notification and alarm requests go straight
        // through, with no dialog or settings step.
        contextItem(2, asset);
        assertEquals(store.uri, RingtoneManager.getActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_NOTIFICATION));
        contextItem(3, asset);
        assertEquals(store.uri, RingtoneManager.getActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesFromTheMenuAndTheContextMenu() throws Exception {
        // The options menu shares the current track, the first one; the context item shares
        // position 1.
        menu(R.id.share);
        Intent share = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(this.titles.get(0)));
        contextItem(4, 1);
        share = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(this.titles.get(1)));
    }

    @Test
    public void goToCurrentTrackStopRefreshUpAndSettings() throws Exception {
        menu(R.id.goto_current_track);
        assertTrue(ShadowToast.showedToast(this.activity.getString(R.string.no_current_track)));
        // Stop leaves AudioService stopped, not just paused.
        menu(R.id.stop);
        assertTrue(this.host.audioService.isStopped());

        Menu menu = ((Toolbar) this.activity.findViewById(R.id.toolbar)).getMenu();
        // Only screens whose types include a podcast have a refresh item; its action view is
        // expanded while the refresh runs and collapses once host.run lets the work finish.
        if (this.types.contains("podcast")) {
            assertTrue(shadowOf(this.activity).clickMenuItem(R.id.refresh));
            assertTrue(MenuItemCompat.isActionViewExpanded(menu.findItem(R.id.refresh)));
            this.host.run();
            assertFalse(MenuItemCompat.isActionViewExpanded(menu.findItem(R.id.refresh)));
        } else {
            assertNull(menu.findItem(R.id.refresh));
        }

        menu(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(this.activity).getNextStartedActivity().getComponent().getClassName());
        // Up navigation starts the Launcher and finishes this screen.
        menu(android.R.id.home);
        assertEquals(Launcher.class.getName(), shadowOf(this.activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(this.activity.isFinishing());
    }
}
