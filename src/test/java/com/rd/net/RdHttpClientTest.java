/*
 * Drives RdHttpClient's static GET, form POST, multipart upload and async POST against a local
 * MockWebServer. It checks that each request the server saw carries the app key, the custom header
 * and a matching signature. setUp and tearDown set and reset the client's static key, secret and
 * header list around each test, because that state is shared by every test. assertSigned
 * recomputes the signature from the nonce and timestamp the request actually sent.
 */
package com.rd.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rd.http.AsyncHttpResponseHandler;
import com.rd.http.NameValuePair;

import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RdHttpClientTest {

	private MockWebServer server;

	@Before
	public void setUp() throws Exception {
		server = new MockWebServer();
		server.start();
		// This key and secret are what assertSigned expects, in the Appkey header and in the
		// signed text.
		RdHttpClient.init("key", "secret");
		RdHttpClient.setHeaderList(Arrays.asList(new NameValuePair("Custom", "c")));
	}

	@After
	public void tearDown() throws Exception {
		// The header list is static, so clearing it keeps the Custom header out of later tests.
		RdHttpClient.setHeaderList(null);
		RdHttpClient.ShutDown();
		server.shutdown();
	}

	/** The app key, the custom header, and a signature over the fresh nonce and timestamp. */
	private static void assertSigned(RecordedRequest request) throws Exception {
		assertEquals("key", request.getHeader("Appkey"));
		assertEquals("c", request.getHeader("Custom"));
		List<String> nonces = request.getHeaders().values("Nonce");
		List<String> timestamps = request.getHeaders().values("Timestamp");
		// The last value of each repeated header is used, the same way as for the signature below,
		// so the check matches what was sent last.
		String source = "secret" + nonces.get(nonces.size() - 1) + timestamps.get(timestamps.size() - 1);
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(source.getBytes("UTF-8"));
		List<String> signatures = request.getHeaders().values("Signature");
		// %040x pads the hex to 40 digits. BigInteger drops leading zero bytes, so a digest
		// starting with zero would otherwise print short.
		assertEquals(String.format("%040x", new BigInteger(1, sha1)), signatures.get(signatures.size() - 1));
	}

	@Test
	public void syncGetPostAndUploadReachTheServerSigned() throws Exception {
		// MockWebServer serves queued responses in order, so the four calls below get these four
		// answers in turn.
		server.enqueue(new MockResponse().setBody("got"));
		server.enqueue(new MockResponse().setBody("posted"));
		server.enqueue(new MockResponse().setBody("uploaded"));
		server.enqueue(new MockResponse().setResponseCode(500));
		String url = server.url("/api").toString();
		File file = File.createTempFile("clip", ".txt");
		FileWriter writer = new FileWriter(file);
		writer.write("frames");
		writer.close();

		// Query parameters are appended in the order given, which the request line below checks as
		// a=1&b=2.
		assertEquals("got", RdHttpClient.get(url, new NameValuePair("a", "1"), new NameValuePair("b", "2")));
		assertEquals("posted", RdHttpClient.post(url, new NameValuePair("liveid", "7")));
		// Each file is a NameValuePair of form field name and file path. The trailing pair goes in
		// as a plain multipart field.
		assertEquals("uploaded", RdHttpClient.postFile(null, url, Arrays.asList(new NameValuePair("upfile", file.getPath())),
				new NameValuePair("liveid", "7")));
		// The fourth queued answer is a 500, for which post returns an empty string instead of
		// throwing.
		assertEquals("", RdHttpClient.post(url, new NameValuePair("liveid", "7")));

		// takeRequest returns requests in arrival order; the fourth request, answered with 500, is
		// left untaken.
		RecordedRequest get = server.takeRequest();
		assertEquals("GET /api?a=1&b=2 HTTP/1.1", get.getRequestLine());
		assertSigned(get);
		RecordedRequest post = server.takeRequest();
		assertEquals("POST", post.getMethod());
		assertEquals("liveid=7", post.getBody().readUtf8());
		assertSigned(post);
		RecordedRequest upload = server.takeRequest();
		String body = upload.getBody().readUtf8();
		// The multipart body must hold the file's name, its content and the liveid field.
		assertTrue(body.contains("filename=\"" + file.getName() + "\"") && body.contains("frames") && body.contains("name=\"liveid\""));
		assertSigned(upload);
		file.delete();
	}

	@Test
	public void asyncPostAnswersOnTheHandlersLooper() throws Exception {
		// the two requests run at once, so each path has its own answer
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				return "/user".equals(request.getPath()) ? new MockResponse().setBody("{\"code\":200}")
						: new MockResponse().setResponseCode(404).setBody("missing");
			}
		});
		// The slots are: 0 the /user body, 1 the looper its callback ran on, 2 any success for
		// /gone (which must stay null), and 3 the /gone failure body.
		final Object[] answers = new Object[4];
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", "5");

		// The handler is bound to the main looper, so its callbacks are posted there and run only
		// when the test idles that looper.
		RdHttpClient.asyncPost(server.url("/user").toString(), new AsyncHttpResponseHandler(Looper.getMainLooper()) {
			@Override
			public void onSuccess(String content) {
				answers[0] = content;
				answers[1] = Looper.myLooper();
			}
		}, params);
		RdHttpClient.asyncPost(server.url("/gone").toString(), new AsyncHttpResponseHandler(Looper.getMainLooper()) {
			@Override
			public void onSuccess(String content) {
				answers[2] = content;
			}

			@Override
			public void onFailure(Throwable error, String content) {
				answers[3] = content;
			}
		});

		// The loop runs at most 500 rounds of 10 ms, about 5 s. Each round idles the main looper
		// so posted callbacks run, and it stops once both awaited answers are in.
		for (int i = 0; i < 500 && (answers[0] == null || answers[3] == null); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("{\"code\":200}", answers[0]);
		// Proves onSuccess ran on the looper the handler was built with.
		assertSame(Looper.getMainLooper(), answers[1]);
		assertNull(answers[2]);
		assertEquals("missing", answers[3]);
		// The two concurrent requests arrive in either order, so if the first is /gone the next
		// one is /user.
		RecordedRequest user = server.takeRequest();
		if (!"/user".equals(user.getPath())) {
			user = server.takeRequest();
		}
		assertEquals("/user", user.getPath());
		// The HashMap params are sent as a form-encoded body.
		assertEquals("uid=5", user.getBody().readUtf8());
		assertSigned(user);
	}
}
