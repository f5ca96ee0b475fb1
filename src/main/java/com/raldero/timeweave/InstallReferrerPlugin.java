/*
 * Reads the Play install referrer once per get call and resolves that call with either the
 * referrer text and timestamps or an empty referrer plus an err code. Each call builds its own
 * client, schedules a timeout on the main looper and starts the connection. The setup callback,
 * the disconnect callback, a connect that throws, and the timeout all converge on finish. A
 * per-call AtomicBoolean lets only the first of these end the connection and resolve, so
 * overlapping get calls share no state.
 */
package com.raldero.timeweave;

import android.os.Handler;
import android.os.Looper;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Exposes Android's Play Install Referrer API to the web layer.
 *
 * <p>Resolves to {@code { referrer, clickTs, installTs }} on success or
 * {@code { referrer: "", err }} on any failure, so the caller always gets a
 * uniform payload. A hard timeout guarantees the call always resolves.</p>
 */
@CapacitorPlugin(name = "InstallReferrer")
public class InstallReferrerPlugin extends Plugin {

	/**
	 * Milliseconds between starting get and resolving with err "timeout" when no callback has
	 * finished first.
	 */
	private static final long TIMEOUT_MS = 5000;

	@PluginMethod
	public void get(final PluginCall call) {
		// One-shot guard so the completion callback, the disconnect callback, and the
		// timeout can never double-resolve the call.
		final AtomicBoolean done = new AtomicBoolean(false);

		final InstallReferrerClient refClient;
		try {
			refClient = InstallReferrerClient.newBuilder(
				getContext()
			).build();
		} catch (final Throwable e) {
			// Resolves directly because no timeout is scheduled yet and there is no connection to
			// end.
			call.resolve(empty("build_failed"));
			return;
		}

		// Posting to the main looper lets the timeout run whichever thread get was called on.
		final Handler main = new Handler(Looper.getMainLooper());
		final Runnable timeout = () -> onTimeout(call, refClient, done);
		main.postDelayed(timeout, TIMEOUT_MS);

		try {
			refClient.startConnection(
				new InstallReferrerStateListener() {
					@Override
					public void onInstallReferrerSetupFinished(final int responseCode) {
						// Cancelling stops a later timeout from firing; finish's guard would drop
						// it anyway.
						main.removeCallbacks(timeout);
						// If the timeout already resolved the call, the late result is discarded
						// without reading the referrer.
						if (done.get()) return;
						JSObject result;
						if (responseCode == InstallReferrerResponse.OK) {
							try {
								final ReferrerDetails details = refClient.getInstallReferrer();
								// A null details object or a null referrer yields an empty string
								// and timestamps of 0 instead of an exception.
								final String referrer = details == null
									? null
									: details.getInstallReferrer();
								result = new JSObject();
								result.put("referrer", referrer == null ? "" : referrer);
								result.put(
											"clickTs",
											details == null
												? 0L
												: details.getReferrerClickTimestampSeconds()
										);
								result.put(
											"installTs",
											details == null
												? 0L
												: details.getInstallBeginTimestampSeconds()
										);
							} catch (final Throwable e) {
								// Any read error replaces the partly filled result, so the caller
								// never gets a referrer together with an err.
								result = empty("read_failed");
							}
						} else {
							// For example, SERVICE_UNAVAILABLE produces err "service_unavailable".
							result = empty(errorCodeName(responseCode));
						}
						finish(call, refClient, done, result);
					}

					@Override
					public void onInstallReferrerServiceDisconnected() {
						main.removeCallbacks(timeout);
						// If setup already finished, done is set and this resolves nothing.
						finish(call, refClient, done, empty("disconnected"));
					}
				}
			);
		} catch (final Throwable e) {
			main.removeCallbacks(timeout);
			// startConnection can throw before any callback runs, so the timeout is removed and
			// the call resolves with "connect_failed".
			finish(call, refClient, done, empty("connect_failed"));
		}
	}

	private static JSObject empty(final String err) {
		final JSObject out = new JSObject();
		out.put("referrer", "");
		out.put("err", err);
		return out;
	}

	/**
	 * Only non-OK codes arrive here, because OK is handled by the caller; unknown codes keep their
	 * number, so 7 becomes "code_7".
	 */
	private static String errorCodeName(final int responseCode) {
		switch (responseCode) {
			case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
				return "feature_not_supported";
			case InstallReferrerResponse.SERVICE_UNAVAILABLE:
				return "service_unavailable";
			case InstallReferrerResponse.DEVELOPER_ERROR:
				return "developer_error";
			case InstallReferrerResponse.PERMISSION_ERROR:
				return "permission_error";
			case InstallReferrerResponse.SERVICE_DISCONNECTED:
				return "service_disconnected";
			default:
				return "code_" + responseCode;
		}
	}

	/**
	 * Runs on the main looper TIMEOUT_MS after get started, unless a callback removed it first.
	 */
	private static void onTimeout(final PluginCall call, final InstallReferrerClient refClient, final AtomicBoolean done) {
		finish(call, refClient, done, empty("timeout"));
	}

	private static void finish(final PluginCall call, final InstallReferrerClient refClient, final AtomicBoolean done, final JSObject result) {
		// compareAndSet turns false into true once, so only the first of the callback, disconnect,
		// connect failure or timeout proceeds.
		if (!done.compareAndSet(false, true)) return;
		try {
			// The connection is ended before resolving on every path that reaches here.
			refClient.endConnection();
		} catch (final Throwable ignored) {
			// Already disconnected — nothing to release.
		}
		call.resolve(result);
	}

}
