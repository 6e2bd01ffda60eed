/*
 * The app screen: shows the service's status, lets the user accept the current listening terms,
 * and drives RadioService through a MediaController with its PLAY, STOP and SLEEP commands.
 */
package rocks.okv.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The screen shows what the service publishes in its session extras and only sends commands; it
 * holds no playback state of its own.
 */
public final class MainActivity extends Activity {
    /** Minutes sent with SLEEP for each entry of R.array.sleep_choices; 0 turns the timer off. */
    private static final int[] SLEEP_MINUTES = {15, 30, 60, 120, 0};
    /**
     * One background thread for blocking HTTP calls, kept off the main thread; shut down in
     * onDestroy.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Built in each onStart and released in onStop; it resolves to the controller or fails.
     */
    private ListenableFuture<MediaController> connecting;
    /**
     * Null until the connection completes and again after onStop; send() drops commands while it
     * is null.
     */
    private MediaController controller;
    /**
     * Null until loadTerms succeeds; accept() does nothing until then.
     */
    private String termsVersion;
    /**
     * Copied from the extra "listening-requested"; it picks whether the button sends STOP or PLAY.
     */
    private boolean listening;
    private TextView status;
    private TextView terms;
    private Button play;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        status = findViewById(R.id.status);
        terms = findViewById(R.id.terms);
        play = findViewById(R.id.play);
        findViewById(R.id.accept).setOnClickListener(v -> accept());
        play.setOnClickListener(v -> send(listening ? RadioService.STOP : RadioService.PLAY, Bundle.EMPTY));
        findViewById(R.id.sleep).setOnClickListener(v -> new AlertDialog.Builder(this).setTitle(R.string.sleep)
                .setItems(R.array.sleep_choices, (dialog, which) -> {
                    Bundle args = new Bundle();
                    // which indexes SLEEP_MINUTES, so R.array.sleep_choices needs the same order
                    // and count; item 1 sends 30.
                    args.putInt("minutes", SLEEP_MINUTES[which]);
                    send(RadioService.SLEEP, args);
                }).show());
    }

    @Override protected void onStart() {
        super.onStart();
        // Reloaded on every start, so a new terms version shows up after returning to the app.
        loadTerms();
        SessionToken token = new SessionToken(this, new ComponentName(this, RadioService.class));
        connecting = new MediaController.Builder(this, token).setListener(new MediaController.Listener() {
            @Override public void onExtrasChanged(MediaController controller, Bundle extras) { show(extras); }
        }).buildAsync();
        // A local copy, so this listener reads the future built here even if connecting is
        // replaced later.
        ListenableFuture<MediaController> pending = connecting;
        pending.addListener(() -> {
            try {
                // If the connection fails, controller stays null and the buttons send nothing.
                controller = pending.get();
                show(controller.getSessionExtras());
            } catch (Exception ignored) { }
        }, MoreExecutors.directExecutor());
    }

    @Override protected void onStop() {
        // Releases the controller if connected, otherwise cancels the pending connection.
        MediaController.releaseFuture(connecting);
        controller = null;
        super.onStop();
    }

    @Override protected void onDestroy() {
        network.shutdown();
        super.onDestroy();
    }

    /** Asks the server for the current terms version, the one the service checks before playing. */
    private void loadTerms() {
        network.execute(() -> {
            try {
                // A GET, since the body is null; a non-2xx answer, bad JSON or a missing key ends
                // in the catch.
                String version = RadioApi.request("/api/player-queue", null).getJSONObject("terms").getString("version");
                // termsVersion and the views are touched only on the main thread.
                runOnUiThread(() -> {
                    termsVersion = version;
                    terms.setText(getString(R.string.terms, version));
                });
            } catch (Exception error) {
                runOnUiThread(() -> terms.setText(R.string.terms_unavailable));
            }
        });
    }

    /** Stores the acceptance under the keys RadioService reads; accepting again renews it. */
    private void accept() {
        if (termsVersion == null) return;
        // The time is stored with the version because the service rejects acceptances older than
        // 30 days.
        getSharedPreferences("okv-radio", MODE_PRIVATE).edit().putString("accepted-version", termsVersion)
                .putLong("accepted-at", System.currentTimeMillis()).apply();
        terms.setText(getString(R.string.terms_accepted, termsVersion));
    }

    private void send(SessionCommand command, Bundle args) {
        if (controller != null) controller.sendCustomCommand(command, args);
    }

    private void show(Bundle extras) {
        // A missing status shows empty text and a missing flag reads false, so the button offers
        // Play.
        status.setText(extras.getString("status", ""));
        listening = extras.getBoolean("listening-requested");
        play.setText(listening ? R.string.stop : R.string.play);
    }
}
