/*
 * Runs HttpClient.execute against a JDK HttpServer on a free loopback port, where each path stands
 * for one case: /echo records query and body, /gzip sends a packed answer, /missing a 404, and
 * /slow holds its answer until released. A RecordingTask collects what the client hands to
 * onProcess and counts failures and endings, and each test then checks the task's state. The two
 * latches let the abort test act while a request is still open on the server.
 */
package de.evlator.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.evlator.io.StreamUtil;
import de.evlator.util.Helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** HttpClient.execute against a local server: requests, answers and the failure paths. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "xlarge-land")
public class HttpClientTest {

	private HttpServer aServer;
	private String aBase;
	/**
	 * Written on a server thread and read on the test thread, hence volatile.
	 */
	private volatile String aQuery;
	private volatile String aBody;
	/**
	 * Counted down once /slow has received its request.
	 */
	private final CountDownLatch aRequestArrived = new CountDownLatch(1);
	/**
	 * Holds /slow's answer back until the test or the tear-down counts it down.
	 */
	private final CountDownLatch aReleaseAnswer = new CountDownLatch(1);

	/** Records what the app sent and hands back the text the task has to read. */
	private static class RecordingTask extends HttpClientTask {
		/**
		 * Stays null unless onProcess runs, which a failed request never reaches.
		 */
		String aContent;
		int aFailures;
		/**
		 * Counted down by either onFinish or onFailure, so waiting on it tells whether any ending
		 * callback ran.
		 */
		final CountDownLatch aEnded = new CountDownLatch(1);

		@Override
		public void onProcess(final InputStream in) throws IOException {
			aContent = StreamUtil.getContent(in);
		}

		@Override
		public void onFinish() {
			aEnded.countDown();
		}

		@Override
		public void onFailure(final String title, final String message) {
			aFailures++;
			aEnded.countDown();
		}
	}

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port; the real one is read back for aBase.
		aServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		aServer.createContext("/echo", exchange -> {
			aQuery = exchange.getRequestURI().getRawQuery();
			aBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			answer(exchange, 200, "{\"state\":\"okay\"}".getBytes(StandardCharsets.UTF_8));
		});
		aServer.createContext("/gzip", exchange -> {
			final ByteArrayOutputStream packed = new ByteArrayOutputStream();
			// Closing the GZIP stream writes its trailer, so packed is complete only after this
			// block.
			try (OutputStream gzip = new GZIPOutputStream(packed)) {
				gzip.write("Grüße aus dem Archiv".getBytes(StandardCharsets.UTF_8));
			}
			exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			answer(exchange, 200, packed.toByteArray());
		});
		aServer.createContext("/missing", exchange -> answer(exchange, 404, "nein".getBytes(StandardCharsets.UTF_8)));
		aServer.createContext("/slow", exchange -> {
			aRequestArrived.countDown();
			try {
				// Waits at most ten seconds, so a test that never releases the answer does not
				// hold the server thread forever.
				aReleaseAnswer.await(10, TimeUnit.SECONDS);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			try {
				answer(exchange, 200, "spät".getBytes(StandardCharsets.UTF_8));
			} catch (final IOException aborted) {
				// the client went away
			}
		});
		// A thread pool lets /slow hold its thread while other requests are still served.
		aServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		aServer.start();
		// "localhost" is the host of R.string.user_agent_url_format, so display fields are added.
		aBase = "http://localhost:" + aServer.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// Releases a waiting /slow handler before the server stops.
		aReleaseAnswer.countDown();
		aServer.stop(0);
	}

	private static void answer(final HttpExchange exchange, final int status, final byte[] body) throws IOException {
		// Sends the exact body length, so the client gets a fixed-length answer rather than a
		// chunked one; every body here is non-empty.
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Test
	public void getAndPostReachTheServerWithTheDisplayFields() throws Exception {
		final RecordingTask get = new RecordingTask();
		// With false as the last argument, the assertions right after the call expect the request
		// to have ended already.
		HttpClient.execute(RuntimeEnvironment.getApplication(), aBase + "/echo?x=1", get, false);
		assertEquals(HttpClientTaskState.Done, get.getState());
		assertEquals("{\"state\":\"okay\"}", get.aContent);
		// The client keeps the given query and appends its display fields after it.
		assertTrue(aQuery, aQuery.startsWith("x=1&displayWidth="));
		// xlarge comes from the qualifiers in @Config.
		assertTrue(aQuery, aQuery.contains("displaySize=xlarge"));

		final RecordingTask post = new RecordingTask();
		HttpClient.execute(RuntimeEnvironment.getApplication(), aBase + "/echo", Helper.toMap("data", "{\"name\":\"Jürgen\"}"), post, false);
		assertEquals(HttpClientTaskState.Done, post.getState());
		// The form body is URL-encoded, so it is decoded before looking for the posted JSON and a
		// display field.
		final String body = URLDecoder.decode(aBody, "UTF-8");
		assertTrue(body, body.contains("data={\"name\":\"Jürgen\"}"));
		assertTrue(body, body.contains("displayDensity="));
	}

	@Test
	public void gzipAnswerIsUnpackedForOnProcess() {
		final RecordingTask task = new RecordingTask();
		HttpClient.execute(RuntimeEnvironment.getApplication(), aBase + "/gzip", task, false);
		assertEquals(HttpClientTaskState.Done, task.getState());
		assertEquals("Grüße aus dem Archiv", task.aContent);
	}

	@Test
	public void nonOkAnswerEndsInOneFailure() {
		final RecordingTask task = new RecordingTask();
		HttpClient.execute(RuntimeEnvironment.getApplication(), aBase + "/missing", task, false);
		// A 404 is not OK: the task ends in this state, onFailure runs once and onProcess is never
		// called.
		assertEquals(HttpClientTaskState.FailureNonOkStatusCodeReceived, task.getState());
		assertEquals(1, task.aFailures);
		assertEquals(null, task.aContent);
	}

	@Test
	public void abortedRunningTaskEndsWithoutFailureCallback() throws Exception {
		final RecordingTask task = new RecordingTask();
		// The test relies on this call returning while /slow still holds the answer, so that
		// abort() meets a running task.
		HttpClient.execute(RuntimeEnvironment.getApplication(), aBase + "/slow", task, true);
		// Makes sure the request is open on the server before aborting.
		assertTrue(aRequestArrived.await(10, TimeUnit.SECONDS));
		task.abort();
		// Only now is the answer sent, after the abort.
		aReleaseAnswer.countDown();
		// The worker leaves quietly: no onFinish, no onFailure, and the state stays Cancelled.
		assertTrue(!task.aEnded.await(2, TimeUnit.SECONDS));
		assertEquals(HttpClientTaskState.Cancelled, task.getState());
		assertEquals(0, task.aFailures);
	}
}
