/*
 * Runs a Media3 session service that plays a server-scheduled live radio queue through ExoPlayer.
 * Playback starts only through requestPlay, which fetches the queue on a worker thread, checks the
 * stored terms acceptance, then loads the items on the main thread; a generation counter makes
 * late results from superseded requests do nothing. A ForwardingPlayer sends controller play,
 * pause and stop into requestPlay and stopRadio, and the connect callback removes seek and
 * queue-editing commands, while custom PLAY, STOP and SLEEP commands are honored only from this
 * app's own package. A 15-second heartbeat on the main handler enforces the sleep timer, extends
 * the queue and reports presence, and status text reaches controllers through session extras.
 */
package rocks.okv.radio;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RadioService extends MediaSessionService {
    static final SessionCommand PLAY = new SessionCommand("rocks.okv.radio.PLAY", Bundle.EMPTY);
    static final SessionCommand STOP = new SessionCommand("rocks.okv.radio.STOP", Bundle.EMPTY);
    static final SessionCommand SLEEP = new SessionCommand("rocks.okv.radio.SLEEP", Bundle.EMPTY);
    /**
     * Mutable fields below are changed on the main looper; worker tasks post their results back
     * through this handler instead of touching the player directly.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Two threads serve queue fetches and presence reports; after onDestroy shuts it down,
     * presence stops submitting work.
     */
    private final ExecutorService network = Executors.newFixedThreadPool(2);
    private ExoPlayer player;
    private MediaSession session;
    private SharedPreferences prefs;
    private String listenerId;
    private String sessionId;
    /**
     * Incremented by every requestPlay, stopRadio and onDestroy; async callbacks capture it and
     * discard their result if it has changed since.
     */
    private int generation = 0;
    private int retryCount = 0;
    /**
     * True while listening is requested; cleared on stop, on fetch failure and when retries run
     * out, and it gates retry, refresh and the STATE_ENDED restart.
     */
    private boolean desired = false;
    /**
     * Allows only one queue extension in flight at a time.
     */
    private boolean refreshing = false;
    private String checkedTerms = "";
    private String status = "Ready to rock.";
    /**
     * Wall-clock millis when the sleep timer fires; 0 means off.
     */
    private long sleepDeadline = 0L;
    private long lastTermsCheck = 0L;
    /**
     * Position seen at the previous heartbeat, -1 before the first tick, so the first tick can't
     * match a real position.
     */
    private long lastPosition = -1L;

    /**
     * Re-prepares only while listening is still wanted and the retry budget of four has not been
     * spent.
     */
    private final Runnable retry = () -> {
        if (desired && retryCount <= 4) { player.prepare(); player.play(); }
    };
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            // Checked only on each tick, so the timer can fire up to 15 seconds late.
            if (sleepDeadline > 0 && System.currentTimeMillis() >= sleepDeadline) {
                sleepDeadline = 0L;
                stopRadio();
                status("Sleep timer finished.");
            }
            if (desired && player.getMediaItemCount() > 0) refreshFuture();
            // Active only when playing, audible and the position moved since the last tick, so a
            // stalled or muted player reports inactive.
            boolean active = player.isPlaying() && player.getVolume() > 0f
                    && player.getCurrentPosition() != lastPosition;
            lastPosition = player.getCurrentPosition();
            presence(active);
            // Reschedules itself; removeCallbacksAndMessages in onDestroy ends the loop.
            main.postDelayed(this, 15000L);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("okv-radio", MODE_PRIVATE);
        listenerId = prefs.getString("listener-id", "");
        // The listener id persists across service instances, while sessionId below is new for
        // every creation.
        if (listenerId.isEmpty()) { listenerId = UUID.randomUUID().toString(); prefs.edit().putString("listener-id", listenerId).apply(); }
        sessionId = UUID.randomUUID().toString();
        player = new ExoPlayer.Builder(this).build();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true);
        player.setHandleAudioBecomingNoisy(true);
        player.setWakeMode(C.WAKE_MODE_LOCAL);
        player.setVolume(prefs.getFloat("volume", .8f));
        // Controllers only see this wrapper, so their play requests go through requestPlay's terms
        // check; the service's own calls use the raw player.
        ForwardingPlayer safePlayer = new ForwardingPlayer(player) {
            @Override public void play() { requestPlay(); }
            // A false playWhenReady stops instead of pausing, as there is no paused position to
            // resume on live radio.
            @Override public void setPlayWhenReady(boolean playWhenReady) { if (playWhenReady) requestPlay(); else stopRadio(); }
            @Override public void pause() { stopRadio(); }
            @Override public void stop() { stopRadio(); }
        };
        player.addListener(new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean playing) {
                if (playing) { retryCount = 0; status("Playing · background audio is on."); }
                else if (!desired) presence(false);
            }
            // A pause the player makes itself (headphones out, focus lost) stops the radio too.
            @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                if (!playWhenReady && desired) stopRadio();
            }
            @Override public void onVolumeChanged(float volume) { prefs.edit().putFloat("volume", volume).apply(); }
            @Override public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
                if (desired) refreshFuture();
            }
            @Override public void onPlayerError(PlaybackException error) {
                if (!desired) return;
                // Backoff is 1500 << retryCount: 3000, 6000, 12000 and 24000 ms for tries one to
                // four; the fifth error gives up and asks the user to tap Play.
                if (++retryCount <= 4) {
                    status("Reconnecting to the music…");
                    // Clears any pending retry so errors arriving in a burst don't stack several
                    // attempts.
                    main.removeCallbacks(retry);
                    main.postDelayed(retry, Math.min(30000L, 1500L << retryCount));
                } else {
                    desired = false;
                    status("Connection interrupted. Tap Play to reconnect.");
                    presence(false);
                }
            }
            @Override public void onPlaybackStateChanged(int state) {
                // The queue ran out; desired is cleared first so requestPlay's guard lets it fetch
                // a fresh queue.
                if (state == Player.STATE_ENDED && desired) {
                    desired = false;
                    requestPlay();
                }
            }
        });
        // Tapping the session's notification opens MainActivity.
        PendingIntent content = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        session = new MediaSession.Builder(this, safePlayer).setSessionActivity(content).setCallback(new MediaSession.Callback() {
            @Override public MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo controller) {
                MediaSession.ConnectionResult base = MediaSession.Callback.super.onConnect(session, controller);
                // Only the app's own package is offered the custom commands.
                boolean trusted = controller.getPackageName().equals(getPackageName());
                SessionCommands commands = trusted
                        ? base.availableSessionCommands.buildUpon().add(PLAY).add(STOP).add(SLEEP).build()
                        : base.availableSessionCommands;
                // Seek and media-item editing are removed for every controller so none can move
                // off the live schedule.
                return new MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                        .setAvailableSessionCommands(commands)
                        .setAvailablePlayerCommands(base.availablePlayerCommands.buildUpon()
                                .remove(Player.COMMAND_SEEK_TO_NEXT)
                                .remove(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                                .remove(Player.COMMAND_SEEK_TO_PREVIOUS)
                                .remove(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                                .remove(Player.COMMAND_SEEK_TO_MEDIA_ITEM)
                                .remove(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                                .remove(Player.COMMAND_SEEK_BACK)
                                .remove(Player.COMMAND_SEEK_FORWARD)
                                .remove(Player.COMMAND_SET_MEDIA_ITEM)
                                .remove(Player.COMMAND_CHANGE_MEDIA_ITEMS).build()).build();
            }
            @Override public ListenableFuture<SessionResult> onCustomCommand(MediaSession session,
                    MediaSession.ControllerInfo controller, SessionCommand command, Bundle args) {
                // Repeats the package check, since a controller might send a command it was not
                // offered.
                if (!controller.getPackageName().equals(getPackageName()))
                    return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_PERMISSION_DENIED));
                if (command.customAction.equals(PLAY.customAction)) requestPlay();
                else if (command.customAction.equals(STOP.customAction)) stopRadio();
                else if (command.customAction.equals(SLEEP.customAction)) {
                    int minutes = args.getInt("minutes", 0);
                    // Minutes outside 1 to 120 turn the timer off; 30 minutes gives now plus
                    // 1,800,000 ms.
                    sleepDeadline = minutes > 0 && minutes <= 120 ? System.currentTimeMillis() + minutes * 60000L : 0L;
                    status(sleepDeadline > 0 ? "Sleep timer set for " + minutes + " minutes." : "Sleep timer off.");
                }
                return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
            }
        }).build();
        // Publishes the initial status now that the session exists; the earlier status call in the
        // player listener path would have returned before the session was built.
        status(status);
        main.post(heartbeat);
    }

    /**
     * Terms count as current when the stored accepted version matches and acceptance is under 30
     * days (2,592,000,000 ms) old; a negative age from a clock moved back also fails.
     */
    private boolean agreementCurrent(String version) {
        long age = System.currentTimeMillis() - prefs.getLong("accepted-at", 0L);
        return version.equals(prefs.getString("accepted-version", "")) && age >= 0 && age < 30L * 24L * 60L * 60L * 1000L;
    }

    private void requestPlay() {
        // Repeated play requests while already listening are ignored.
        if (desired) return;
        desired = true;
        retryCount = 0;
        int token = ++generation;
        status("Joining live radio…");
        network.execute(() -> {
            try {
                JSONObject q = RadioApi.request("/api/player-queue", null);
                String version = q.getJSONObject("terms").getString("version");
                // This exception's message is shown to the user verbatim by the catch below.
                if (!agreementCurrent(version)) throw new IllegalStateException("Open the app to accept the current listening terms.");
                List<MediaItem> items = parseQueue(q.getJSONArray("queue"));
                main.post(() -> {
                    // A stop or newer request since the fetch makes this result stale.
                    if (!desired || token != generation) return;
                    checkedTerms = version;
                    lastTermsCheck = System.currentTimeMillis();
                    // Resetting position starts at the first item, whose clipping start offset
                    // places playback at the scheduled point.
                    player.setMediaItems(items, true);
                    player.prepare();
                    player.play();
                });
            } catch (Exception error) {
                main.post(() -> {
                    // Only clears desired if no newer request or stop happened meanwhile.
                    if (token != generation) return;
                    desired = false;
                    status(error instanceof IllegalStateException ? error.getMessage() : "Cannot connect. Check internet and tap Play again.");
                });
            }
        });
    }

    /**
     * Builds one clipped MediaItem per entry; a missing required field throws a JSONException and
     * an empty queue throws IOException, both caught by the callers.
     */
    private List<MediaItem> parseQueue(JSONArray source) throws Exception {
        List<MediaItem> items = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject s = source.getJSONObject(i);
            Bundle extras = new Bundle();
            extras.putString("slug", s.getString("slug"));
            // Stored so refreshFuture can ask for the queue after this item's scheduled end.
            extras.putLong("schedule-end", s.getLong("scheduleEndMs"));
            MediaMetadata.Builder meta = new MediaMetadata.Builder()
                    .setTitle(s.getString("title"))
                    .setArtist(s.optString("artist", "by Ivo Marlen"))
                    .setExtras(extras);
            // Falls back to the app icon when cover is missing or empty.
            meta.setArtworkUri(Uri.parse(RadioApi.mediaUrl(s.optString("cover", "").isEmpty() ? "/icons/radio-512.png" : s.getString("cover"))));
            MediaItem.ClippingConfiguration.Builder clip = new MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(s.getLong("startPositionMs"));
            // Without an end position the clip runs to the end of the file.
            if (!s.isNull("endPositionMs")) clip.setEndPositionMs(s.getLong("endPositionMs"));
            items.add(new MediaItem.Builder()
                    .setMediaId(s.getString("occurrenceId"))
                    .setUri(RadioApi.mediaUrl(s.getString("audio")))
                    .setMediaMetadata(meta.build())
                    .setClippingConfiguration(clip.build()).build());
        }
        if (items.isEmpty()) throw new IOException("Empty queue");
        return items;
    }

    private void refreshFuture() {
        if (refreshing || !desired || player.getCurrentMediaItem() == null) return;
        MediaItem current = player.getCurrentMediaItem();
        // Missing extras yield 0, which fails the window check below and skips the refresh.
        long currentEnd = current.mediaMetadata.extras == null ? 0
                : current.mediaMetadata.extras.getLong("schedule-end");
        // Skips when the schedule end is more than an hour past or over a day ahead.
        if (currentEnd < System.currentTimeMillis() - 60L * 60L * 1000L
                || currentEnd > System.currentTimeMillis() + 24L * 60L * 60L * 1000L) return;
        refreshing = true;
        int token = generation;
        String currentId = current.mediaId;
        network.execute(() -> {
            try {
                // Asks for the queue starting one millisecond after the current item's scheduled
                // end.
                JSONObject q = RadioApi.request("/api/player-queue?at=" + (currentEnd + 1), null);
                List<MediaItem> future = parseQueue(q.getJSONArray("queue"));
                String version = q.getJSONObject("terms").getString("version");
                main.post(() -> {
                    // Cleared before the checks so a later heartbeat or transition can try again.
                    refreshing = false;
                    // Drops the result if playback stopped, restarted, or moved on to another
                    // item.
                    if (!desired || token != generation || player.getCurrentMediaItem() == null
                            || !currentId.equals(player.getCurrentMediaItem().mediaId)) return;
                    checkedTerms = version;
                    lastTermsCheck = System.currentTimeMillis();
                    int index = player.getCurrentMediaItemIndex();
                    // Replaces everything after the current item without touching it; with index 2
                    // and five items, items 3 and 4 are swapped for the new list.
                    player.replaceMediaItems(index + 1, player.getMediaItemCount(), future);
                    // Once five or more items lie behind the current one they are all removed,
                    // leaving the current item at index 0.
                    if (index > 4) player.removeMediaItems(0, index);
                });
            } catch (Exception ignored) { main.post(() -> refreshing = false); }
        });
    }

    private void stopRadio() {
        desired = false;
        // Invalidates any queue fetch or refresh still in flight.
        generation++;
        retryCount = 0;
        refreshing = false;
        main.removeCallbacks(retry);
        // These act on the raw player, not the wrapper, so they don't call back into stopRadio.
        player.pause();
        player.stop();
        status("Playback stopped.");
        presence(false);
    }

    /**
     * The value is kept even before the session exists so onCreate can publish it later.
     */
    private void status(String value) {
        status = value;
        if (session == null) return;
        Bundle extras = new Bundle();
        extras.putString("status", value);
        extras.putBoolean("listening-requested", desired);
        extras.putLong("sleep-deadline", sleepDeadline);
        session.setSessionExtras(extras);
    }

    private void presence(boolean active) {
        // Nothing is submitted once the executor is shut down; request errors are ignored.
        if (network.isShutdown()) return;
        network.execute(() -> {
            try {
                RadioApi.request("/api/listeners", new JSONObject().put("listenerId", listenerId)
                        .put("sessionId", sessionId).put("active", active));
            } catch (Exception ignored) { }
        });
    }

    /**
     * Every controller is handed the same session; access limits are applied in onConnect.
     */
    @Nullable @Override public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return session;
    }

    /**
     * Bumping generation makes posted callbacks stale, and the final presence report is queued
     * before shutdown so it still runs.
     */
    @Override public void onDestroy() {
        desired = false;
        generation++;
        main.removeCallbacksAndMessages(null);
        presence(false);
        if (session != null) session.release();
        if (player != null) player.release();
        network.shutdown();
        super.onDestroy();
    }
}
