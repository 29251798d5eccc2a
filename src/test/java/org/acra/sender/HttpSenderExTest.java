/*
 * Runs HttpSenderEx against a local HTTP server that records each request body and answers with a
 * chosen status after a chosen delay. Setup starts the server and points the shared ACRA config at
 * it, so every request goes there unless a test changes the URI. The tests check the multipart
 * framing of the JSON part and of a dump file part, the order of progress codes, byte-based
 * lengths, the clearing of queued parts, and which error codes reach the listener.
 */
package org.acra.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class HttpSenderExTest {
	private static final String BOUNDARY = "--******************fD4fH3gL0hK7aI6";

	private HttpServer mServer;
	/**
	 * JUnit makes a new instance for each test, so these start at 200, no delay and empty lists in
	 * every test.
	 */
	private int mStatus = 200;
	private int mDelay = 0;
	private final List<String> mBodies = new ArrayList<String>();
	private final List<Integer> mProgress = new ArrayList<Integer>();
	private final List<Integer> mErrors = new ArrayList<Integer>();

	/**
	 * Records progress and error codes in call order so the tests can compare whole sequences.
	 */
	private final HttpSenderEx.HttpFileUploadListener mListener = new HttpSenderEx.HttpFileUploadListener() {
		public void onRequestProgress(int code) {
			mProgress.add(code);
		}

		public void onRequestError(int error) {
			mErrors.add(error);
		}
	};

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the form URI.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			// The body's delimiter lines carry two extra leading dashes, so the header must end
			// with the boundary minus its first two characters.
			assertTrue(exchange.getRequestHeaders().getFirst("Content-Type").endsWith("boundary=" + BOUNDARY.substring(2)));
			// The sender writes values with the default charset.
			mBodies.add(new String(exchange.getRequestBody().readAllBytes()));
			try {
				Thread.sleep(mDelay);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			byte[] reply = "saved".getBytes();
			exchange.sendResponseHeaders(mStatus, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		mServer.start();
		// The config is static and shared, so every setup resets the URI that an earlier test may
		// have changed.
		ACRA.getConfig().setFormUri("http://127.0.0.1:" + mServer.getAddress().getPort() + "/");
	}

	@After
	public void stopServer() {
		mServer.stop(0);
	}

	/**
	 * CRASH_DUMP is set only when a file is given, so a Java crash report holds just STACK_TRACE.
	 */
	private static CrashReportData report(String trace, File dump) {
		CrashReportData report = new CrashReportData();
		report.put(ReportField.STACK_TRACE, trace);
		if (dump != null) {
			report.put(ReportField.CRASH_DUMP, dump.getPath());
		}
		return report;
	}

	/**
	 * Filling with the ASCII byte 'd' lets the dump be compared as a String in any default
	 * charset.
	 */
	private static File dumpFile(int size) throws Exception {
		File file = File.createTempFile("native", ".dmp");
		file.deleteOnExit();
		byte[] bytes = new byte[size];
		Arrays.fill(bytes, (byte) 'd');
		Files.write(file.toPath(), bytes);
		return file;
	}

	private static int count(String text, String part) {
		// A limit of -1 keeps trailing empty pieces, so "a name= b name=" splits into 3 pieces and
		// gives 2. The part is read as a regex.
		return text.split(part, -1).length - 1;
	}

	@Test
	public void javaCrashReportIsPostedAsOneJsonPart() throws Exception {
		new HttpSenderEx(mListener).send(report("java.lang.RuntimeException: boom", null));

		assertEquals(1, mBodies.size());
		String body = mBodies.get(0);
		assertTrue(body.startsWith(BOUNDARY + "\r\nContent-Disposition: form-data; name=\"JsonData\"\r\n"));
		assertTrue(body.endsWith("\r\n\r\n{\"STACK_TRACE\":\"java.lang.RuntimeException: boom\"}\r\n" + BOUNDARY + "--\r\n"));
		// Exactly one named part is sent when there is no dump.
		assertEquals(1, count(body, "name="));
		assertEquals(Arrays.asList(100), mProgress);
		assertTrue(mErrors.isEmpty());
	}

	@Test
	public void nativeCrashReportUploadsTheDumpFileInChunks() throws Exception {
		File dump = dumpFile(250);
		new HttpSenderEx(mListener).send(report("native crash", dump));

		String body = mBodies.get(0);
		int json = body.indexOf("name=\"JsonData\"");
		// The file part's header is matched in lower case, unlike the JSON part's.
		int file = body.indexOf("content-disposition: form-data; name=\"android.intent.extra.STREAM\"; filename=\""
				+ dump.getName() + "\"\r\n");
		assertTrue(json >= 0 && file > json);
		assertTrue(body.endsWith("\r\n\r\n" + new String(Files.readAllBytes(dump.toPath())) + "\r\n" + BOUNDARY + "--\r\n"));
		// The expected steps fit 100-byte chunks of the 250-byte dump: 100/250 gives 40, 200/250
		// gives 80, 250/250 gives 100, then a final 100.
		assertEquals(Arrays.asList(40, 80, 100, 100), mProgress);
		assertTrue(mErrors.isEmpty());
	}

	@Test
	public void ownPartsAreCountedInBytesAndTheQueueIsClearedAfterUse() throws Exception {
		HttpSenderEx sender = new HttpSenderEx(mListener);
		// In a multi-byte charset such as UTF-8 this value has more bytes than characters.
		sender.addParam("note", "崩溃 äöü");
		sender.addFile("first", dumpFile(3));
		sender.addFile("second", dumpFile(5));
		// A wrong fixed length makes the connection fail, and the reply is lost.
		assertEquals("saved", sender.executeRequest());
		assertTrue(mBodies.get(0).contains("\r\n\r\n崩溃 äöü\r\n"));
		assertTrue(mBodies.get(0).contains("name=\"first\""));
		assertFalse(mBodies.get(0).contains("name=\"second\""));

		// After clearing, a request sends an empty body.
		sender.Clean();
		assertEquals("saved", sender.executeRequest());
		assertEquals("", mBodies.get(1));

		sender.send(report("first report", dumpFile(10)));
		sender.send(report("second report", null));
		// The fourth body holds only the second report, so parts from the earlier send do not
		// carry over.
		String last = mBodies.get(3);
		assertEquals(1, count(last, "name="));
		assertTrue(last.contains("second report"));
		assertFalse(last.contains("first report"));
		assertTrue(mErrors.isEmpty());
	}

	@Test
	public void failuresGoToTheListener() throws Exception {
		ACRA.getConfig().setFormUri("not a url");
		assertEquals("", new HttpSenderEx(mListener).executeRequest());
		new HttpSenderEx(mListener).send(report("trace", null));
		assertEquals(Arrays.asList(HttpSenderEx.ERROR_URL, HttpSenderEx.ERROR_URL), mErrors);

		mErrors.clear();
		int closedPort;
		// Closing the socket frees the port, so a connection to it is expected to be refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		ACRA.getConfig().setFormUri("http://127.0.0.1:" + closedPort + "/");
		assertEquals("", new HttpSenderEx(mListener).executeRequest());

		// A 500 reply must count as a network error like the refused connection.
		mStatus = 500;
		ACRA.getConfig().setFormUri("http://127.0.0.1:" + mServer.getAddress().getPort() + "/");
		new HttpSenderEx(mListener).send(report("trace", null));
		// A server that answers after the read timeout.
		mStatus = 200;
		mDelay = 4000;
		new HttpSenderEx(mListener).send(report("trace", null));
		assertEquals(Arrays.asList(HttpSenderEx.ERROR_NETWORK, HttpSenderEx.ERROR_NETWORK, HttpSenderEx.ERROR_NETWORK), mErrors);
		// No failed request reports any progress.
		assertTrue(mProgress.isEmpty());
	}

	@Test
	public void reportThatCannotBeTurnedIntoJsonThrows() {
		try {
			// A null report must surface as ReportSenderException with nothing reaching the
			// server.
			new HttpSenderEx(mListener).send(null);
			fail();
		} catch (ReportSenderException e) {
			assertTrue(e.getMessage().startsWith("Error while sending JSON report via Http"));
		}
		assertTrue(mBodies.isEmpty());
	}
}
