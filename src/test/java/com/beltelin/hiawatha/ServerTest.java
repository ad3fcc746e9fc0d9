/*
 * Drives the whole server over real sockets. start builds a temporary DOCROOT with fixture files
 * and a config of PERMs and RULEs, tees System.err into err, runs Server.main on a daemon thread
 * and waits until the port accepts connections. http and get open a new socket for each request
 * and read until the server closes it, so each assertion sees the raw response. All tests share
 * one server, err and the fixture files; some rewrite inc.xsl, data.xml or server.cfg and then
 * move the file times so the server notices the change.
 */
package com.beltelin.hiawatha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beltelin.hiawatha.benchmark.Jhb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the server once, as Server.main does, over fixtures in a temporary DOCROOT, and sends it
 * real HTTP/1.0 requests.
 */
public class ServerTest {
	static File dir;
	static int port;
	/**
	 * Collects every byte written to System.err after start, server logs included, for later text
	 * checks.
	 */
	static final ByteArrayOutputStream err = new ByteArrayOutputStream();

	static void write(String name, String text) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	/**
	 * extraRule is placed after all the fixed rules, so it is reached only by URLs that none of
	 * them match.
	 */
	static void writeConfig(String extraRule) throws Exception {
		write("server.cfg", "<config><PORT>" + port + "</PORT><WORKERS>2</WORKERS>"
			+ "<DEBUG>true</DEBUG><RELOAD-CONFIG>true</RELOAD-CONFIG>"
			+ "<LOG>$DOCROOT$/access.log</LOG>"
			+ "<CONST name=\"DOCROOT\">" + dir.getAbsolutePath() + "</CONST>"
			+ "<PERM prefix=\"$DOCROOT$/secret\" access=\"#deny\"/>"
			+ "<PERM prefix=\"$DOCROOT$\" access=\"#allow\"/>"
			+ "<RULE url=\"/static/*\" action=\"#dump\" mime=\"text/html\">$DOCROOT$/$1$</RULE>"
			+ "<RULE url=\"/raw/*\" action=\"#dump\">$DOCROOT$/$1$</RULE>"
			+ "<RULE url=\"/cgi/*.cgi*\" action=\"#cgi\" param=\"$2$\">$DOCROOT$/$1$.cgi</RULE>"
			+ "<RULE url=\"/xsl*\" action=\"#xsl\" mime=\"text/plain\" param=\"$1$\">$DOCROOT$/page $DOCROOT$/data.xml</RULE>"
			+ "<RULE url=\"/home\" action=\"#rewrite\">/static/index.html</RULE>"
			+ "<RULE url=\"/env\" action=\"#cgi\">$DOCROOT$/env.cgi</RULE>"
			+ "<RULE url=\"/via2\" action=\"#rewrite\">/via1</RULE><RULE url=\"/via1\" action=\"#rewrite\">/env</RULE>"
			+ "<RULE url=\"/broken\" action=\"#xsl\">$DOCROOT$/broken $DOCROOT$/index.html</RULE>"
			+ extraRule + "</config>");
	}

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("hiawatha").toFile();
		// Binding port 0 gets a free port, which is released at once so the server can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The SPOOL<port> directory is made in advance, and the startup test expects it to be
		// reported as found.
		new File(dir, "SPOOL" + port).mkdir();
		write("index.html", "<p>index</p>");
		write("secret/key.txt", "key");
		// The script prints its whole environment and, for POST only, exactly CONTENT_LENGTH bytes
		// of its input.
		write("env.cgi", "#!/bin/sh\necho 'Content-type: text/plain'\necho\nenv\n"
			+ "if [ \"$REQUEST_METHOD\" = POST ]; then echo \"body=$(head -c \"$CONTENT_LENGTH\")\"; fi\n");
		// With no #! line the server must refuse to run this script (501).
		write("plain.cgi", "echo no interpreter\n");
		write("cat.cgi", "#!/bin/sh\necho\ncat\n");
		// Writes 2000 lines to stderr before its small body; the test expects the body followed by
		// a 500 page that carries that stderr.
		write("noisy.cgi", "#!/bin/sh\ni=0\nwhile [ $i -lt 2000 ]; do echo 'noise noise noise noise noise noise' >&2; i=$((i+1)); done\n"
			+ "echo\necho done\n");
		// Outputs "partial" and then stops the transform with terminate="yes", so the transform
		// fails after it has begun writing.
		write("broken.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:template match=\"/\">partial<xsl:message terminate=\"yes\">stop</xsl:message></xsl:template>"
			+ "</xsl:stylesheet>");
		// Output is the include text, the doc value, the who parameter (default nobody) and the
		// REQUEST_URI parameter, joined by colons.
		write("page.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:include href=\"inc.xsl\"/><xsl:output method=\"text\"/>"
			+ "<xsl:param name=\"who\">nobody</xsl:param><xsl:param name=\"REQUEST_URI\"/>"
			+ "<xsl:template match=\"/\"><xsl:call-template name=\"inc\"/>:<xsl:value-of select=\"doc\"/>"
			+ ":<xsl:value-of select=\"$who\"/>:<xsl:value-of select=\"$REQUEST_URI\"/></xsl:template>"
			+ "</xsl:stylesheet>");
		writeInclude("INC1");
		write("data.xml", "<doc>data</doc>");
		writeConfig("");

		PrintStream old = System.err;
		// Each byte goes both to the real stderr and to err; the PrintStream flushes
		// automatically.
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
				old.write(b);
				err.write(b);
			}
		}, true));
		Thread t = new Thread(() -> Server.main(new String[] { new File(dir, "server.cfg").getPath() }));
		// A daemon thread does not keep the test JVM alive once the tests end.
		t.setDaemon(true);
		t.start();
		// Tries to connect up to 100 times, 100 ms apart (about 10 s); the first connection that
		// succeeds returns, and the probe socket is closed right away.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new Exception("server did not start");
	}

	static void writeInclude(String text) throws Exception {
		write("inc.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:template name=\"inc\">" + text + "</xsl:template></xsl:stylesheet>");
	}

	static String http(String request) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			// A 10 s read timeout makes a hung response fail the test instead of blocking it.
			s.setSoTimeout(10000);
			s.getOutputStream().write(request.getBytes());
			// Reads until the server closes the connection, which ends each HTTP/1.0 response.
			return new String(s.getInputStream().readAllBytes());
		}
	}

	static String get(String url) throws Exception {
		// The blank line after the request line ends the headers.
		return http("GET " + url + " HTTP/1.0\r\n\r\n");
	}

	@Test
	public void startsWithConfigSpoolLoggerAndWorkers() {
		String out = err.toString();
		assertTrue(out.contains("SPOOL found: " + dir.getAbsolutePath() + "/SPOOL" + port));
		assertTrue(out.contains("Logging is on: " + dir.getAbsolutePath() + "/access.log"));
		assertTrue(out.contains("Server: forking 2 workers."));
		assertTrue(out.contains("Server: listening on port: " + port));
	}

	@Test
	public void dumpsFilesWithMimeAndRefusesDeniedOrMissing() throws Exception {
		// The response uses bare \n line ends, and the whole text must match exactly.
		assertEquals("HTTP/1.0 200\nContent-type: text/html\n\n<p>index</p>", get("/static/index.html"));
		// /raw has no mime attribute, and text/plain is served instead.
		assertTrue(get("/raw/index.html").startsWith("HTTP/1.0 200\nContent-type: text/plain\n"));
		assertTrue(get("/static/secret/key.txt").contains("403 : Forbidden"));
		// The path is refused because of ../, even though it would land inside DOCROOT.
		assertTrue(get("/static/../index.html").contains("403 : Forbidden"));
		assertTrue(get("/static/missing.html").contains("404 : Not Found"));
	}

	@Test
	public void cgiGetRunsScriptWithOnlyCgiEnvironment() throws Exception {
		String r = get("/cgi/env.cgi?a=1");
		assertTrue(r.startsWith("HTTP/1.0 200\nContent-type: text/plain\n"));
		assertTrue(r.contains("QUERY_STRING=a=1\n"));
		assertTrue(r.contains("REQUEST_METHOD=GET\n"));
		assertTrue(r.contains("REQUEST_URI=/cgi/env.cgi?a=1\n"));
		// No PATH variable reaches the script, so only the server-set variables are present.
		assertFalse(r.contains("PATH="));
		assertTrue(get("/cgi/plain.cgi").contains("501 : Not Implemented"));
		// /env has no param attribute, so QUERY_STRING is empty.
		assertTrue(get("/env").contains("QUERY_STRING=\n"));
		get("/via2");
		// After the /via2 rewrite chain, the next direct /env request still reports its own URI.
		assertTrue(get("/env").contains("REQUEST_URI=/env\n"));
		r = get("/cgi/noisy.cgi");
		// The body comes first, then a 500 page with "Failed to execute." and the captured stderr.
		assertTrue(r.startsWith("HTTP/1.0 200\n\ndone\n"));
		assertTrue(r.contains("500 : Internal Error") && r.contains("Failed to execute.\nnoise"));
	}

	@Test
	public void cgiPostPassesBodyAndContentHeaders() throws Exception {
		String r = http("POST /cgi/env.cgi HTTP/1.0\r\nContent-Type: text/x-test\r\nContent-Length: 7\r\n\r\nx=1&y=2");
		assertTrue(r.startsWith("HTTP/1.0 200\n"));
		assertTrue(r.contains("REQUEST_METHOD=POST\n"));
		assertTrue(r.contains("CONTENT_TYPE=text/x-test\n"));
		assertTrue(r.contains("CONTENT_LENGTH=7\n"));
		assertTrue(r.contains("body=x=1&y=2\n"));
		// Content-Length counts bytes as getBytes encodes the body; with UTF-8, é takes two bytes,
		// giving four in all. The reply must end with the same text, so cat passes the bytes
		// through unchanged.
		assertTrue(http("POST /cgi/cat.cgi HTTP/1.0\r\nContent-Length: 4\r\n\r\n\u00e9=1").endsWith("\n\u00e9=1"));
	}

	@Test
	public void xslIsSpooledUntilADependencyChangesAndStreamedWithQuery() throws Exception {
		String head = "HTTP/1.0 200\nContent-type: text/plain\n\n";
		// The first request leaves its output in SPOOL<port>/_xsl, whose time the next steps
		// compare against.
		assertEquals(head + "INC1:data:nobody:/xsl", get("/xsl"));
		File spool = new File(dir, "SPOOL" + port + "/_xsl");
		assertTrue(spool.exists());

		writeInclude("INC2");
		File inc = new File(dir, "inc.xsl");
		// inc.xsl is changed but dated 10 s before the spool, so the old INC1 output is still
		// served; dating it 10 s after makes the server run the stylesheet again.
		inc.setLastModified(spool.lastModified() - 10000);
		assertEquals(head + "INC1:data:nobody:/xsl", get("/xsl"));
		inc.setLastModified(spool.lastModified() + 10000);
		assertEquals(head + "INC2:data:nobody:/xsl", get("/xsl"));

		write("data.xml", "<doc>new</doc>");
		// A newer data.xml also causes a new run.
		new File(dir, "data.xml").setLastModified(spool.lastModified() + 20000);
		assertEquals(head + "INC2:new:nobody:/xsl", get("/xsl"));

		// The query sets the who parameter, and REQUEST_URI includes the query.
		assertEquals(head + "INC2:new:Bob:/xsl?who=Bob", get("/xsl?who=Bob"));

		assertTrue(get("/broken").contains("500 : Internal Error"));
		// Asked twice, both replies must be 500, so the failed run leaves nothing that a second
		// request would serve.
		assertTrue(get("/broken").contains("500 : Internal Error"));
	}

	@Test
	public void headAnswersLastModified() throws Exception {
		assertTrue(http("HEAD /static/index.html HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 200\nLast-modified: "));
	}

	@Test
	public void rewriteServesTheTargetRule() throws Exception {
		assertEquals(get("/static/index.html"), get("/home"));
	}

	@Test
	public void errorPagesForNoRuleBadMethodAndBadRequestLine() throws Exception {
		String r = get("/nowhere");
		// A URL with no rule gives 500 with "No rule.", DELETE gives 501, and a request line
		// without a version is echoed after BAD.
		assertTrue(r.contains("500 : Internal Error") && r.contains("No rule."));
		assertTrue(http("DELETE /home HTTP/1.0\r\n\r\n").contains("501 : Not Implemented"));
		assertTrue(http("GET /home\r\n\r\n").contains("BAD: GET /home"));
	}

	@Test
	public void accessLogHasOneLinePerRequest() throws Exception {
		http("HEAD /static/logged HTTP/1.0\r\n\r\n");
		File log = new File(dir, "access.log");
		// One line: a token, "--", a bracketed time, the quoted request line, (200) and <0> or
		// <1>.
		String pattern = "(?s).*\n?\\S+ -- \\[[^]]+\\] \"HEAD /static/logged HTTP/1.0\" \\(200\\) <[01]>\n.*";
		// Polls for up to about 5 s, since the line may not be in the file when the response
		// arrives.
		for (int i = 0; i < 50 && !new String(Files.readAllBytes(log.toPath())).matches(pattern); i++)
			Thread.sleep(100);
		assertTrue(new String(Files.readAllBytes(log.toPath())).matches(pattern));
	}

	@Test
	public void changedConfigIsReloadedAndDebugPrintsSteps() throws Exception {
		assertTrue(get("/added").contains("No rule."));
		File cfg = new File(dir, "server.cfg");
		long before = cfg.lastModified();
		writeConfig("<RULE url=\"/added\" action=\"#dump\">$DOCROOT$/index.html</RULE>");
		// Moves the file time 2 s past its old value so the server sees a change even if the
		// rewrite kept the same timestamp.
		cfg.setLastModified(before + 2000);
		assertTrue(get("/added").endsWith("<p>index</p>"));
		assertTrue(err.toString().contains("Reloading: " + cfg.getAbsolutePath()));
		// DEBUG prints each file it serves; the added rule has no mime, so text/plain is shown.
		assertTrue(err.toString().contains("Serving: " + dir.getAbsolutePath() + "/index.html mime: text/plain"));
	}

	@Test
	public void loadTestClientCountsRequests() throws Exception {
		// The expected Req: 6 is the product of the two counts, 2 × 3.
		new Jhb().test(new URL("http://127.0.0.1:" + port + "/static/index.html"), 2, 3);
		String out = err.toString();
		assertTrue(out.contains("Req: 6\n"));
		assertTrue(out.contains("Req/Sec: "));
		assertTrue(out.contains("Errors: 0\n"));
	}
}
