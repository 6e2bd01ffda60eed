/*
 * Robolectric tests that run RadioService and MainActivity against a RadioServer on local port
 * 18787, whose terms version is "7". Each test builds its service with startService, connects
 * MediaControllers with connect, and, where it needs playback, goes through accepted() or
 * listen(). Most checks watch the session extras "status" and "listening-requested", or the
 * requests and presence reports the server has logged. Main-looper work runs only while waitFor
 * idles the looper, while network and playback threads run in real time. release() frees
 * controllers, the screen, services and the server after every test.
 */
package rocks.okv.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.RadioServer;

/** Runs RadioService and MainActivity in Robolectric against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /**
     * Must match the port given to RadioServer.start; it becomes radio.server, so RadioApi builds
     * every URL against it.
     */
    private static final String BASE = "http://127.0.0.1:18787";
    /** The stand-in's programme in order: slug, title, artist (the second has none, so the fallback). */
    private static final String[][] TRACKS = {{"morning-drive", "Morning Drive", "Okv House Band"},
            {"tidal-lines", "Tidal Lines", "by Ivo Marlen"}, {"slow-static", "Slow Static", "Mara Venn"}};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Newest service first: startService inserts at index 0, which player() and the bind
     * registration use.
     */
    private final List<ServiceController<RadioService>> services = new ArrayList<>();
    private final List<MediaController> controllers = new ArrayList<>();
    private ActivityController<MainActivity> screen;
    private RadioServer server;

    @Before public void startServer() throws Exception {
        // Set before any service or activity exists, so each RadioApi call reaches the test
        // server.
        System.setProperty("radio.server", BASE);
        // "7" is the current terms version, the one accept() writes for a valid acceptance.
        server = RadioServer.start(18787, "7");
    }

    @After public void release() {
        // Controllers are released first, while the services they are bound to still exist.
        controllers.forEach(MediaController::release);
        if (screen != null) screen.pause().stop().destroy();
        services.forEach(ServiceController::destroy);
        server.stop();
    }

    /** Creates the service and, as the host does, hands its binder to whoever binds it. */
    private void startService() {
        // Destroying the earlier service first makes a second call act as a service restart, as
        // the presence and volume tests need.
        services.forEach(ServiceController::destroy);
        services.add(0, Robolectric.buildService(RadioService.class).create());
        // Robolectric does not bind services by itself; this registers the new service's binder,
        // so a controller bound to RadioService reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class),
                services.get(0).get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
    }

    /** Connects as MainActivity does, through the service's component. */
    private MediaController connect(Context context) throws Exception {
        ListenableFuture<MediaController> future = new MediaController.Builder(context,
                new SessionToken(context, new ComponentName(app, RadioService.class))).buildAsync();
        // The connection completes through main-looper tasks, which only run while waitFor idles
        // the looper.
        waitFor(future::isDone);
        controllers.add(future.get());
        return future.get();
    }

    private void accept(String version, long at) {
        // commit() writes synchronously, so the preferences are in place before the service next
        // checks them.
        app.getSharedPreferences("okv-radio", 0).edit().putString("accepted-version", version).putLong("accepted-at", at).commit();
    }

    /** Accepts the current terms, starts the service and connects a controller of this app. */
    private MediaController accepted() throws Exception {
        // Version "7" with the current time: accepted and well within the 30 days.
        accept("7", System.currentTimeMillis());
        startService();
        return connect(app);
    }

    /** As accepted(), then plays through the controller's play(). */
    private MediaController listen() throws Exception {
        MediaController controller = accepted();
        controller.play();
        waitFor(controller::isPlaying);
        return controller;
    }

    /**
     * The player of the newest service's first session, that is, the player the controllers drive.
     */
    private Player player() { return services.get(0).get().getSessions().get(0).getPlayer(); }

    private static String status(MediaController controller) { return controller.getSessionExtras().getString("status"); }

    /**
     * Throws on an empty list, so callers first check that a report exists.
     */
    private Map<String, String> lastReport() { return server.reports.get(server.reports.size() - 1); }

    /**
     * Counts only query-less queue requests, the fresh fetches; extensions carry "?at=".
     */
    private long plainQueueRequests() { return server.requests.stream().filter("GET /api/player-queue"::equals).count(); }

    /** Moves the fake clock in steps while real threads (network, playback) run, for up to 90 real s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition before every step and stops after 90 real seconds; the assertion
        // below then fails.
        for (long end = System.currentTimeMillis() + 90000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            // Advances the paused main looper's clock by 100 ms and runs what is due; the sleep
            // gives real threads time to move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private String text(int id) { return ((TextView) screen.get().findViewById(id)).getText().toString(); }

    private void click(int id) { screen.get().findViewById(id).performClick(); }

    @Test public void screenAcceptsTermsPlaysSetsSleepAndStops() throws Exception {
        startService();
        // setup() runs create, start and resume, so onStart loads the terms and connects a
        // controller.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Both the terms fetch and the controller connection have finished once both texts are
        // shown.
        waitFor(() -> text(R.id.terms).contains("7") && text(R.id.status).equals("Ready to rock."));
        click(R.id.accept);
        click(R.id.play);
        Player player = player();
        waitFor(() -> player.isPlaying() && text(R.id.status).equals("Playing · background audio is on."));
        assertEquals("Stop", text(R.id.play));
        // substring(4) drops "occ-", leaving the occurrence number.
        long first = Long.parseLong(player.getMediaItemAt(0).mediaId.substring(4));
        for (int i = 0; i < player.getMediaItemCount(); i++) {
            MediaItem item = player.getMediaItemAt(i);
            // Occurrence N plays programme track N mod 3; with first = 10, index 0 is track 1, so
            // its artist is the fallback string in TRACKS.
            int track = (int) ((first + i) % 3);
            assertEquals("occ-" + (first + i), item.mediaId);
            assertEquals(BASE + "/audio/" + TRACKS[track][0] + ".wav", item.localConfiguration.uri.toString());
            assertEquals(TRACKS[track][1], String.valueOf(item.mediaMetadata.title));
            assertEquals(TRACKS[track][2], String.valueOf(item.mediaMetadata.artist));
            // The third has no cover, so the app icon stands in; its slot ends 5 s before its audio does.
            assertEquals(BASE + (track == 2 ? "/icons/radio-512.png" : "/covers/" + TRACKS[track][0] + ".png"),
                    item.mediaMetadata.artworkUri.toString());
            // Only the third track's slot (45000 ms) is shorter than its audio, so it alone is
            // clipped; the others end with their source.
            assertEquals(track == 2 ? 45000 : C.TIME_END_OF_SOURCE, item.clippingConfiguration.endPositionMs);
        }
        // The first item joins its slot midway, at the time already elapsed, which is below the
        // longest slot, 45000 ms.
        assertTrue(player.getMediaItemAt(0).clippingConfiguration.startPositionMs < 45000);
        click(R.id.sleep);
        // Item 1 maps to 30 minutes in SLEEP_MINUTES.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> text(R.id.status).equals("Sleep timer set for 30 minutes."));
        // The button now reads Stop, so this click sends STOP.
        click(R.id.play);
        waitFor(() -> text(R.id.status).equals("Playback stopped.") && text(R.id.play).equals("Play"));
        assertFalse(player.isPlaying());
    }

    @Test public void termsMustBeAcceptedInTheCurrentVersionWithin30Days() throws Exception {
        startService();
        MediaController controller = connect(app);
        // Three refused states in turn: no acceptance, acceptance of the old version "6", and of
        // "7" 31 days ago.
        for (Runnable terms : Arrays.<Runnable>asList(() -> { }, () -> accept("6", System.currentTimeMillis()),
                () -> accept("7", System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000))) {
            terms.run();
            // Pausing resets the status first, so the message awaited next can only come from this
            // play().
            controller.pause();
            waitFor(() -> "Playback stopped.".equals(status(controller)));
            controller.play();
            waitFor(() -> "Open the app to accept the current listening terms.".equals(status(controller)));
            // A refused play queues nothing.
            assertEquals(0, controller.getMediaItemCount());
        }
        accept("7", System.currentTimeMillis());
        controller.play();
        waitFor(() -> controller.isPlaying() && "Playing · background audio is on.".equals(status(controller)));
    }

    @Test public void stopFromAControllerReportsInactiveAndDropsALateFetch() throws Exception {
        MediaController controller = listen();
        // Unplugged headphones: the player's own pause is a stop, and Play starts it again.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor(() -> "Playback stopped.".equals(status(controller)));
        controller.play();
        waitFor(player()::isPlaying);
        // Only reports sent after the pause count.
        int reports = server.reports.size();
        controller.pause();
        waitFor(() -> "Playback stopped.".equals(status(controller)) && server.reports.subList(reports,
                server.reports.size()).stream().anyMatch(report -> report.get("active").equals("false")));
        // A stop leaves the player idle, not merely paused.
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
        assertFalse(controller.getSessionExtras().getBoolean("listening-requested"));
        // The session's player gets a controller's play() and pause(): a late fetch changes nothing.
        player().play();
        player().pause();
        // Three plain fetches: the first play, the replay after the noisy broadcast, and the play
        // just above.
        waitFor(() -> plainQueueRequests() == 3);
        // Half a real second lets that fetch answer after the pause.
        long answered = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > answered);
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
        assertEquals("Playback stopped.", status(controller));
    }

    @Test public void sleepTimerTurnsOffOutOfRangeAndStopsTheRadioWhenDue() throws Exception {
        MediaController controller = listen();
        Bundle args = new Bundle();
        // 0 turns the timer off.
        args.putInt("minutes", 0);
        controller.sendCustomCommand(RadioService.SLEEP, args);
        waitFor(() -> "Sleep timer off.".equals(status(controller)));
        args.putInt("minutes", 1);
        controller.sendCustomCommand(RadioService.SLEEP, args);
        waitFor(() -> "Sleep timer set for 1 minutes.".equals(status(controller)));
        // About one minute ahead, allowing 5 s of slack.
        assertEquals(System.currentTimeMillis() + 60000, controller.getSessionExtras().getLong("sleep-deadline"), 5000);
        // The deadline is on the wall clock: a minute of real time, with a heartbeat every 3 real seconds.
        for (int i = 0; i < 900 && !"Sleep timer finished.".equals(status(controller)); i++) {
            // At most 900 steps of 100 ms real sleep, so about 90 real seconds at most.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        assertEquals("Sleep timer finished.", status(controller));
        assertFalse(controller.isPlaying());
        // 500 minutes is out of range, so the timer turns off and the deadline goes back to 0.
        args.putInt("minutes", 500);
        controller.sendCustomCommand(RadioService.SLEEP, args);
        waitFor(() -> "Sleep timer off.".equals(status(controller)));
        assertEquals(0, controller.getSessionExtras().getLong("sleep-deadline"));
    }

    @Test public void liveQueueIsExtendedAndPlayedItemsAreDropped() throws Exception {
        listen();
        Player player = player();
        // Right after an extension, four items follow the current one, the first from its schedule end + 1.
        waitFor(() -> player.getMediaItemCount() - player.getCurrentMediaItemIndex() == 5
                && player.getMediaItemAt(player.getCurrentMediaItemIndex() + 1).clippingConfiguration.startPositionMs == 1);
        MediaItem current = player.getCurrentMediaItem();
        // An extension asks for the schedule from the current item's schedule end plus 1 ms.
        assertTrue(server.requests.contains("GET /api/player-queue?at=" + (current.mediaMetadata.extras.getLong("schedule-end") + 1)));
        // Occurrence ids run on by one from the current item to the end of the queue.
        long id = Long.parseLong(current.mediaId.substring(4));
        for (int i = player.getCurrentMediaItemIndex(); i < player.getMediaItemCount(); i++) {
            assertEquals("occ-" + id++, player.getMediaItemAt(i).mediaId);
        }
        // Played items are dropped in one step: the current item moves from index five or later to the front.
        List<String> dropped = new ArrayList<>();
        // Remembers the index and id seen at the previous event, to spot the same item jumping to
        // index 0.
        player.addListener(new Player.Listener() {
            private int index;
            private String id;
            @Override public void onEvents(Player player, Player.Events events) {
                String now = player.getCurrentMediaItem() == null ? null : player.getCurrentMediaItem().mediaId;
                // index > 4 means the item sat at index five or later before the drop.
                if (index > 4 && player.getCurrentMediaItemIndex() == 0 && now.equals(id)) dropped.add(id);
                index = player.getCurrentMediaItemIndex();
                id = now;
            }
        });
        waitFor(() -> !dropped.isEmpty());
    }

    @Test public void endedQueueIsFetchedAfresh() throws Exception {
        // Extending the queue fails, so only the first four items are queued.
        server.http.createContext("/api/player-queue", exchange -> {
            // Plain fetches go to the normal handler; any request with a query, that is, each
            // extension, gets a 503.
            if (exchange.getRequestURI().getQuery() == null) server.handle(exchange);
            else { exchange.sendResponseHeaders(503, -1); exchange.close(); }
        });
        listen();
        Player player = player();
        // Stands in for the four items playing out: the session's player skips past the last one's end.
        player.seekTo(3, 60000);
        // A second plain fetch shows the ended queue was fetched again and playback restarted from
        // index 0.
        waitFor(() -> plainQueueRequests() >= 2 && player.isPlaying() && player.getCurrentMediaItemIndex() == 0);
        // Still four items, since every extension fails.
        assertEquals(4, player.getMediaItemCount());
    }

    @Test public void playerErrorsRetryWithBackoffThenGiveUp() throws Exception {
        // Each audio request fails, so the player errors on every attempt.
        server.http.createContext("/audio/", exchange -> { exchange.sendResponseHeaders(503, -1); exchange.close(); });
        MediaController controller = accepted();
        List<Long> errors = new ArrayList<>();
        List<Long> retries = new ArrayList<>();
        player().addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) { errors.add(SystemClock.uptimeMillis()); }
            @Override public void onPlaybackStateChanged(int state) {
                // Delay from the last error to the next buffering, on Robolectric's uptime clock.
                if (state == Player.STATE_BUFFERING && !errors.isEmpty()) retries.add(SystemClock.uptimeMillis() - errors.get(errors.size() - 1));
            }
        });
        controller.play();
        waitFor(() -> "Reconnecting to the music…".equals(status(controller)));
        waitFor(() -> "Connection interrupted. Tap Play to reconnect.".equals(status(controller)));
        assertEquals(5, errors.size());
        // Retry delays double from 3 s: four retries after five errors, then playback gives up and
        // clears listening-requested.
        assertEquals(Arrays.asList(3000L, 6000L, 12000L, 24000L), retries);
        assertFalse(controller.getSessionExtras().getBoolean("listening-requested"));
        // With the server gone, even the queue fetch fails, which gives a different status.
        server.stop();
        controller.play();
        waitFor(() -> "Cannot connect. Check internet and tap Play again.".equals(status(controller)));
    }

    @Test public void presenceIsActiveOnlyWhileAudibleAndKeepsTheListenerId() throws Exception {
        MediaController controller = listen();
        waitFor(() -> !server.reports.isEmpty() && lastReport().get("active").equals("true"));
        Map<String, String> first = lastReport();
        // Volume 0 makes playback inaudible, so the next report must say inactive.
        controller.setVolume(0f);
        int reports = server.reports.size();
        waitFor(() -> server.reports.size() > reports);
        assertEquals("false", lastReport().get("active"));
        // A new service instance must send a new sessionId but keep the stored listenerId.
        startService();
        waitFor(() -> !lastReport().get("sessionId").equals(first.get("sessionId")));
        assertEquals(first.get("listenerId"), lastReport().get("listenerId"));
    }

    @Test public void onlyThisAppGetsCustomCommandsAndNoControllerSeeks() throws Exception {
        startService();
        MediaController own = connect(app);
        // Reports another package name, so the session treats this controller as another app's.
        MediaController other = connect(new ContextWrapper(app) {
            @Override public String getPackageName() { return "com.example.other"; }
        });
        for (SessionCommand command : Arrays.asList(RadioService.PLAY, RadioService.STOP, RadioService.SLEEP)) {
            assertTrue(own.isSessionCommandAvailable(command));
            assertFalse(other.isSessionCommandAvailable(command));
        }
        // Seeking and queue editing are closed to all controllers, this app's own included.
        for (int command : new int[] {Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
                Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, Player.COMMAND_SEEK_BACK, Player.COMMAND_SEEK_FORWARD,
                Player.COMMAND_SEEK_TO_MEDIA_ITEM, Player.COMMAND_SET_MEDIA_ITEM, Player.COMMAND_CHANGE_MEDIA_ITEMS}) {
            assertFalse(own.isCommandAvailable(command));
            assertFalse(other.isCommandAvailable(command));
        }
        ListenableFuture<SessionResult> denied = other.sendCustomCommand(RadioService.PLAY, Bundle.EMPTY);
        waitFor(denied::isDone);
        // The other app's PLAY is refused and leaves the status as it was.
        assertEquals(SessionResult.RESULT_ERROR_PERMISSION_DENIED, denied.get().resultCode);
        assertEquals("Ready to rock.", status(own));
    }

    @Test public void volumeIsRestoredAndTheNotificationOpensTheScreen() throws Exception {
        startService();
        MediaController controller = connect(app);
        // The session activity intent opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(controller.getSessionActivity()).getSavedIntent().getComponent().getClassName());
        controller.setVolume(.3f);
        waitFor(() -> player().getVolume() == .3f);
        // A fresh service instance; its player must start at the volume 0.3 set on the old one.
        startService();
        assertEquals(.3f, connect(app).getVolume(), 0f);
    }
}
