/*
 * Gets Play Integrity tokens for incoming JSON request messages and sends each outcome to a
 * callback as a JSON string. `request` checks the message, marks the bridge busy, starts a timeout
 * and calls `prepare`. `prepare` reuses the cached token provider or prepares a new one, then
 * calls `token`, which asks the provider for a token bound to the request hash. Every outcome
 * passes through `finish`, where the generation counter and busy flag ensure only the first result
 * for the current request is sent. `cancel` moves the generation on, so later callbacks and the
 * pending timeout are dropped.
 */
package com.alvelio.hplbusinessbook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityException;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.google.android.play.core.integrity.model.StandardIntegrityErrorCode;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class PlayIntegrityBridge {
    /**
     * Timeout for one whole request, covering preparing, any retry and the token call.
     */
    private static final long TOKEN_TIMEOUT_MS = 110_000;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, so a provider is reused for up to one hour.
     */
    private static final long PROVIDER_REUSE_MS = 60 * 60 * 1000L;
    private final StandardIntegrityManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private StandardIntegrityManager.StandardIntegrityTokenProvider provider;
    private long project;
    private long preparedAt;
    /**
     * Each request captures its own value of this counter; callbacks whose captured value no
     * longer matches are ignored.
     */
    private int generation;
    private boolean busy;

    PlayIntegrityBridge(Context context) {
        manager = IntegrityManagerFactory.createStandard(context.getApplicationContext());
    }

    /**
     * No response is sent for the cancelled request, and its timeout later reaches `finish` and is
     * ignored there; the cached provider is kept.
     */
    void cancel() {
        generation++;
        busy = false;
    }

    void request(JSONObject message, Consumer<String> respond) {
        String id = message.optString("id");
        String requestHash = message.optString("requestHash");
        String projectValue = message.optString("projectNumber");
        // A message that fails these checks is dropped without any reply. The project pattern
        // allows 6 to 19 digits, so "9999999999999999999" passes it but exceeds Long.MAX_VALUE and
        // reaches the NumberFormatException branch below.
        if (!id.matches("[a-fA-F0-9-]{36}")
                || !requestHash.matches("[a-f0-9]{64}")
                || !projectValue.matches("[1-9][0-9]{5,18}")) return;
        // A second request is refused with an error, and the running one is left untouched.
        if (busy) {
            respond(respond, id, null, "Another app verification is in progress.");
            return;
        }
        final long projectNumber;
        try {
            projectNumber = Long.parseLong(projectValue);
        } catch (NumberFormatException error) {
            respond(respond, id, null, "Invalid verification project.");
            return;
        }
        busy = true;
        // The timeout and every callback carry this value, so they only act while it is still the
        // current generation.
        final int active = ++generation;
        main.postDelayed(() -> finish(active, respond, id, null,
                "Google app verification timed out. Try again."), TOKEN_TIMEOUT_MS);
        // `true` allows one re-prepare if the provider turns out to be invalid.
        prepare(active, projectNumber, requestHash, id, respond, true);
    }

    private void prepare(int active, long projectNumber, String requestHash, String id,
            Consumer<String> respond, boolean allowRetry) {
        // The cache is used only for the same project number while it is younger than the reuse
        // window.
        if (provider != null && project == projectNumber
                && SystemClock.elapsedRealtime() - preparedAt < PROVIDER_REUSE_MS) {
            token(active, projectNumber, requestHash, id, respond, allowRetry);
            return;
        }
        manager.prepareIntegrityToken(StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                        .setCloudProjectNumber(projectNumber).build())
                .addOnSuccessListener(value -> {
                    // Stale results are checked before caching, so a cancelled or timed-out
                    // request does not replace the provider.
                    if (active != generation || !busy) return;
                    provider = value;
                    project = projectNumber;
                    preparedAt = SystemClock.elapsedRealtime();
                    token(active, projectNumber, requestHash, id, respond, allowRetry);
                })
                .addOnFailureListener(error -> finish(active, respond, id, null,
                        "Google app verification is unavailable. Install the latest Example app from Google Play and try again."));
    }

    private void token(int active, long projectNumber, String requestHash, String id,
            Consumer<String> respond, boolean allowRetry) {
        provider.request(StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                        .setRequestHash(requestHash).build())
                .addOnSuccessListener(value ->
                        finish(active, respond, id, value.token(), null))
                .addOnFailureListener(error -> {
                    // This check comes first so that a stale failure cannot clear the cached
                    // provider.
                    if (active != generation || !busy) return;
                    // An invalid provider is dropped and prepared again once; the retry passes
                    // `false`, so a second failure ends with the error below.
                    if (allowRetry && error instanceof StandardIntegrityException
                            && ((StandardIntegrityException) error).getErrorCode()
                            == StandardIntegrityErrorCode.INTEGRITY_TOKEN_PROVIDER_INVALID) {
                        provider = null;
                        prepare(active, projectNumber, requestHash, id, respond, false);
                        return;
                    }
                    finish(active, respond, id, null,
                            "Google app verification failed. Try again using the Play-installed app.");
                });
    }

    private void finish(int active, Consumer<String> respond,
            String id, String token, String error) {
        // Whichever comes first (success, failure or timeout) clears busy and advances the
        // generation, so later arrivals return here.
        if (active != generation || !busy) return;
        busy = false;
        generation++;
        respond(respond, id, token, error);
    }

    /**
     * Sends {"type":"integrity-result","id":…} with either "token" or "error"; if a JSONException
     * is thrown, nothing is sent.
     */
    private void respond(Consumer<String> consumer, String id, String token, String error) {
        try {
            JSONObject result = new JSONObject().put("type", "integrity-result").put("id", id);
            if (token != null) result.put("token", token);
            else result.put("error", error);
            consumer.accept(result.toString());
        } catch (JSONException ignored) {
        }
    }
}
