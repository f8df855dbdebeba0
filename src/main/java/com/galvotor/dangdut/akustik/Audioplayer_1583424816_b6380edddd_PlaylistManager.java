/*
 * Runs playlist work on the worker thread of an Android IntentService, which handles queued
 * intents one at a time: LOAD reads a playlist file and checks its age, EXPAND rebuilds the
 * current playlist from string-array resources, and SAVE writes the current playlist to a file.
 * Each step records a PlaylistStatus both in a volatile field and in private SharedPreferences,
 * and static query methods read it back from the preferences. Results go out as local broadcasts.
 * The static lastPlaylist links the actions: LOAD sets it, EXPAND reads and replaces it, and SAVE
 * writes it. CANCEL is handled in onStartCommand on the main thread, through the volatile loader,
 * expander and cancelled fields.
 */
package com.galvotor.dangdut.akustik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread: loading, expanding and saving playlists.
 */
public class Audioplayer_1583424816_b6380edddd_PlaylistManager extends IntentService {
    // INTENT RELATED

    private static final String ACTION_PREFIX =
            "com.galvotor.dangdut.akustik.Audioplayer_1583424816_b6380edddd.PlaylistManager";

    private static final String EXTRA_PREFIX =
            "com.galvotor.dangdut.akustik.PlaylistManager";

    // ACTIONS
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    /**
     * CANCEL is acted on in onStartCommand before it is queued, so it can reach work that is
     * already running.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    // LOCAL BROADCASTS
    private static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    /**
     * Every broadcast below goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in this process get it.
     */
    private static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_EXPANDED= ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_SAVED= ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    // EXTRAS
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + ".extra.STATUS";
    /**
     * Used both as a request extra and as a broadcast extra naming the file concerned.
     */
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    /**
     * LOAD falls back to one day (86400000) when this is absent, and a value of 0 or less turns
     * the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    /**
     * Read by EXPAND with a default of 0, and the same goes for the three resource-id extras that
     * follow.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    /**
     * Only has an effect together with a filename extra, and only after a successful expand.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate, before any intent is handled, and every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read in onDestroy on the main thread. It mirrors the value
     * that updateStatus persists.
     */
    private volatile
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by CANCEL and checked by the worker after a load and before an
     * expand.
     */
    private volatile
    boolean cancelled;

    /**
     * Replaced for each load and also for each save, so CANCEL and onDestroy always see the latest
     * one.
     */
    private volatile
    Playlist.PlaylistLoader loader;

    private volatile
    Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives a single service instance within the process. It is shared by LOAD,
     * EXPAND, SAVE and the static accessors.
     */
    private static Playlist lastPlaylist;

    public Audioplayer_1583424816_b6380edddd_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1583424816_b6380edddd_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service perform action LOAD for the
     * given file.
     */
    static Intent createLoadIntent (Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1583424816_b6380edddd_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // cache age not relevant here
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the loader reports cancelled or failed; a failed open sets ERROR_LOADING,
     * and the caller decides between CANCELLED_LOADING and PLAYLIST_NOT_LOADED. It also sets the
     * loader field, so a CANCEL arriving meanwhile reaches this loader.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist thisPlaylist = null;
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.open(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or failed
                    if (loader.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // startTime is taken before open, so the time spent opening is not counted in the
                // age.
                long ageMillis = startTime - loader.timestamp;

                // A maxAgeMillis of 0 or less turns the age check off. A negative age (timestamp
                // after startTime) counts as stale. Example: with the one-day default of 86400000
                // and timestamp two days back, age 172800000 exceeds it, so the result is STALE and
                // null.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    // playlist is too old
                    updateStatus(PlaylistStatus.STALE);
                    thisPlaylist = null;
                } else {
                    // playlist is fine
                    thisPlaylist = loader.read(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // AudioService is told first, and the caller sends the LOADED broadcast
                    // afterwards.
                    AudioService.notifyPlaylistLoaded(thisPlaylist);
                }
            } catch (FileNotFoundException e) {
                // Leaves thisPlaylist null, so the caller sends PLAYLIST_NOT_LOADED with status
                // NOT_FOUND.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return thisPlaylist;
    }

    /**
     * Retrieves the playlist manager service status (see {@link PlaylistStatus}
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This is the same preferences file that saveStatus writes, so any component in the
        // process can read the status without binding to the service.
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // saveStatus stores enum names, so valueOf maps them back. valueOf throws
                // IllegalArgumentException for any other string.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        // The trailing dot lets callers append the broadcast suffixes, for example
        // "broadcast.ERROR".
        return ACTION_PREFIX + ".";
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A missing or empty filename fails before the loader field is touched.
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        // The playlist is wrapped in a loader to write it. Replacing the field lets CANCEL reach
        // the write, and because status is SAVING here, onDestroy leaves this loader alone.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader == null) {
            return;
        }

        try {
            loader.write(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

        return;
    }

    /**
     * Every state change goes through here, which keeps the field and the persisted copy in step.
     */
    private void updateStatus(PlaylistStatus newPlaylistStatus) {
        status = newPlaylistStatus;
        saveStatus("STATUS", newPlaylistStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction (BCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString(key, newStatus.name());
                // commit writes synchronously on the worker thread, so the value is stored before
                // the next step runs.
                edit.commit();
            }
        }

        return;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction (BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The extra reads the current status field, so callers must call updateStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null until a load succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        // An expand also counts as loading here.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);

    // EXPANDING also counts as saving here, in line with an expand that can end in a save.
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPAND and SAVE both work on whatever playlist is set here.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // IntentService calls onCreate before handling any intent, so the manager is ready for the
        // first broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist loadResult = null;

                // A null or empty filename fails at once with ERROR_LOADING, and the loader is
                // never created.
                if ((filename == null) ||  "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadResult = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // even when loadPlaylist already set another status.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadResult == null) {
                        Intent i = new Intent();
                        i.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(i);
                    } else {
                        if (loadResult != null) {
                            Intent i = new Intent();
                            i.setAction(BCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers that call getCurrentPlaylist see
                            // the new playlist.
                            lastPlaylist = loadResult;

                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, loadResult.id);

                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // EXPAND has no playlist of its own and relies on an earlier LOAD or
                // setCurrentPlaylist.
                Playlist thisPlaylist = lastPlaylist;
                Playlist expandedPlaylist = null;

                if (thisPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String expandedPlaylistId = thisPlaylist.id;

                // Callers must supply all four ids, since getStringArray throws
                // Resources.NotFoundException for an id it cannot find.
                int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // When the filename extra is absent, the value is null and this test still yields
                // true. Then the boolean extra alone decides, and savePlaylist rejects the null
                // name with ERROR_SAVING.
                boolean savePlaylist = !"".equals(savePlaylistFilename);
                savePlaylist = savePlaylist & intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A CANCEL that arrived before this point stops the expand before any resources
                // are read.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, thisPlaylist.id);
                    return;
                } else if (thisPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before building, so a CANCEL during addEntries can
                        // reach it.
                        expander = new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.title);
                        if (expander != null) {
                            final String fileObjects[] = res.getStringArray(fileResId);
                            final String titleObjects[] = res.getStringArray(titleResId);
                            final String descrObjects[] = res.getStringArray(descrResId);
                            final String typeObjects[] = res.getStringArray(typeResId);

                            expander.title = thisPlaylist.title;
                            expander.author = thisPlaylist.author;
                            expander.description = thisPlaylist.description;
                            expander.artworkUrl = thisPlaylist.artworkUrl;

                            expandedPlaylist = expander.addEntries(fileObjects, titleObjects,
                                    descrObjects, typeObjects).build();
                        }
                    }
                }

                // Cancellation takes precedence over whatever addEntries and build returned.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                } else {
                    if (expandedPlaylist == null) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the EXPANDED broadcast goes out.
                        AudioService.notifyPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded version.
                            lastPlaylist = expandedPlaylist;

                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(i);
                        }

                        // Runs after the EXPANDED broadcast, and moves the status on to SAVED or
                        // ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, savePlaylistFilename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Writes whatever lastPlaylist holds, and a null playlist ends in ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is done in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Runs on the main thread while the worker may be busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled through its mode field, while the expander has a
                    // cancel method.
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is pending or running.
                stopSelf();
            }
        }
        // The superclass still queues the intent, and onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A write in progress (status SAVING) is left to finish, and only a loader that is pending
        // or running is cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null
            // cancel loader but only when playlist is being loaded; continue
            // loading and expanding when preparing to save
            && (loader.isPending() || loader.isRunning())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }

        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            // cancel expander
            expander.cancel();
        }

        super.onDestroy();
    }
}
