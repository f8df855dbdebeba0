/*
 * Test harness shared by the Robolectric tests. It keeps one instance per service class, delivers
 * the intents the app starts by calling onStartCommand itself, and wires bindService to the real
 * binder. It also serves HTTP answers from an in-process server on loopback. runUntil is the only
 * pump: it drains started intents, idles the main looper and sleeps briefly, repeating until a
 * condition holds or ten seconds pass. Tests call close after each test to stop the server.
 */
package com.galvotor.dangdut.akustik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs, as Android would, the services that the code under test starts and binds, and serves its
 * downloads from a local HTTP server on loopback.
 */
final class Host {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every start intent delivered, in order. Its size also serves as the start id.
	 */
	final List<Intent> started = new ArrayList<>();
	/**
	 * Intents registered through bind. runUntil skips these when Robolectric also lists them as
	 * started.
	 */
	private final List<Intent> bound = new ArrayList<>();
	/**
	 * One created service per class, so repeated lookups and deliveries all reach the same
	 * instance.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();
	private HttpServer server;

	Host() {
		// The receivers of earlier tests' services stay registered with the process-wide instance.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		// Creating a service runs its onCreate, and only the first lookup of a class does so.
		return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
	}

	/** Makes a client's bindService reach the service's binder. */
	<T extends Service> T bind(Class<T> cls) {
		T service = service(cls);
		Intent intent = new Intent(app, cls);
		bound.add(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
		return service;
	}

	/** Delivers each started intent to its service and runs the main looper, at least once, until done holds. */
	void runUntil(BooleanSupplier done) throws Exception {
		// A ten-second limit checked before each round, so a condition that never holds fails the
		// test as timed out.
		long deadline = System.currentTimeMillis() + 10000;
		do {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				// Robolectric records a bindService intent as started too; binding starts no command.
				if (bound.stream().anyMatch(intent::filterEquals)) {
					continue;
				}
				started.add(intent);
				// The start id is the count of intents delivered so far, 1 for the first.
				service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
						.onStartCommand(intent, 0, started.size());
			}
			// Runs posted main-thread work such as broadcasts and callbacks. The short sleep gives
			// the server and worker threads time to make progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		} while (!done.getAsBoolean());
	}

	/** Starts the launcher activity, with the cache service bound, and runs it until its screen lists tracks. */
	Audioplayer_1583424816_b6380edddd launch() throws Exception {
		// Bound before the activity starts, so its bindService finds the binder at once.
		bind(AudioCacheService.class);
		Audioplayer_1583424816_b6380edddd activity = Robolectric.buildActivity(Audioplayer_1583424816_b6380edddd.class).setup().get();
		RecyclerView list = activity.findViewById(R.id.track_list);
		runUntil(() -> list.getChildCount() > 0);
		return activity;
	}

	/** Serves path with the given answer; a gate holds back the second half of the body until it opens. */
	String serve(String path, int code, String typeOrLocation, byte[] body, CountDownLatch gate) throws Exception {
		if (server == null) {
			// Port 0 lets the system pick a free port. The server is created once and shared by
			// every served path.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.start();
		}
		server.createContext(path, exchange -> {
			if (typeOrLocation != null) {
				// For a 3xx code the value is the redirect target, otherwise the content type: 302
				// sends Location, 200 sends Content-Type.
				exchange.getResponseHeaders().add(code / 100 == 3 ? "Location" : "Content-Type", typeOrLocation);
			}
			// A length of -1 tells the server there is no body, as for an empty redirect answer.
			// Otherwise the exact length is announced.
			exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				// Half the body is flushed first, for example 100000 of 200000 bytes, so the
				// client is mid-download while the gate is shut. An empty body writes nothing
				// here.
				out.write(body, 0, body.length / 2);
				out.flush();
				if (gate != null) {
					// Waits at most ten seconds, so a gate that never opens still lets the answer
					// finish.
					gate.await(10, TimeUnit.SECONDS);
				}
				out.write(body, body.length / 2, body.length - body.length / 2);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		// The URL is built from the loopback address and the port the server actually got.
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
	}

	void close() {
		if (server != null) {
			server.stop(0);
		}
	}
}
