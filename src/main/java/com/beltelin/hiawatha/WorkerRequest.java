/*
 * Runs as a worker thread that takes client sockets from the shared queue, reads one HTTP request
 * from each, and hands GET, POST or HEAD to a RequestHandler chosen by a configuration rule. run
 * passes each socket's streams to process, which collects lines up to the blank line, checks the
 * first line for "HTTP", calls reload_config and then processHTTP. processHTTP cuts the URI from
 * the request line, builds a lowercase header map and picks doGet, doPost or doHead by the method
 * prefix. Failures are reported through ERR with this worker's id.
 */
package com.beltelin.hiawatha;

import com.beltelin.config.CServer;
import com.beltelin.queue.ESocket;
import com.beltelin.queue.Q;
import com.beltelin.tools.HTTP;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Several workers can share one queue, and Q.get removes each queued socket for just one caller.
 */
class WorkerRequest extends Worker {

  /**
   *
   *      WorkerRequest are threads that implement worker threads.
   */
  private int m_id = 0; /* id of worker */

  /**
   * The id only labels this worker in log and error reports; the queue and configuration go to the
   * Worker constructor.
   */
  WorkerRequest(int a_id, Q a_q, CServer a_cfg) {
    super(a_q, a_cfg);
    m_id = a_id;
  }

  /*
   *  --------------------------------------------------------------------
   *              P R O C E S S    T H E   R E Q U E S T
   *  --------------------------------------------------------------------
   */

  /**
   *
   *      GET the request.
   */
  private void doGet(String a_uri, OutputStream os) throws Exception {
    // The rule is matched on the URI as received, and a '#rewrite' entry replaces the URI that is
    // passed on, so the log shows both, e.g. GET: '/new': '/old'.
    Hashtable rule = m_cfg.findAppropriateRule(a_uri);
    String orig_uri = a_uri;
    if (rule != null && rule.get("#rewrite") != null) {
      a_uri = (String) rule.get("#rewrite");
    }
    ERR.Say("GET: '" + a_uri + "'" + ": '" + orig_uri + "'");
    // The no-rule check comes after logging, so an unmatched URI is still logged before HEx with
    // HTTP.INT_ERROR goes up to process.
    if (rule == null) {
      throw new HEx(HTTP.INT_ERROR, "No rule.");
    }
    new RequestHandler(rule, a_uri, null, os, null).dispatchGetPost();
  }

  /**
   *
   *      Handle HEAD requests.
   */
  private void doHead(String a_uri, OutputStream os) throws Exception {
    // Same rewrite and no-rule handling as doGet, but the handler is dispatched as HEAD.
    Hashtable rule = m_cfg.findAppropriateRule(a_uri);
    String orig_uri = a_uri;
    if (rule != null && rule.get("#rewrite") != null) {
      a_uri = (String) rule.get("#rewrite");
    }
    ERR.Say("HEAD: '" + a_uri + "'" + ": '" + orig_uri + "'");
    if (rule == null) {
      throw new HEx(HTTP.INT_ERROR, "No rule.");
    }
    new RequestHandler(rule, a_uri, null, os, null).dispatchHead();
  }

  /**
   *
   *      POST the request.
   */
  private void doPost(String a_uri, BufferedReader r, OutputStream os, Hashtable i_hdr) throws Exception {
    Hashtable rule = m_cfg.findAppropriateRule(a_uri);
    String orig_uri = a_uri;
    if (rule != null && rule.get("#rewrite") != null) {
      a_uri = (String) rule.get("#rewrite");
    }
    ERR.Say("POST: '" + a_uri + "'" + ": '" + orig_uri + "'");
    if (rule == null) {
      throw new HEx(HTTP.INT_ERROR, "No rule.");
    }
    // Only POST passes the reader, positioned just after the blank header line, and the header
    // map, so the handler can read the body.
    new RequestHandler(rule, a_uri, r, os, i_hdr).dispatchGetPost();
  }

  /**
   *
   *      Fetch a request and process it.
   */
  private void process(InputStream is, OutputStream os, Socket soc) {
    Vector hdr = new Vector();
    BufferedReader r = new BufferedReader(new InputStreamReader(is));

    String line;
    int connerr = 0;

    /*
     *              Request line + MIME headers.
     */
    try {
      while (connerr == 0) {
        line = r.readLine();
        // At end of stream a placeholder request line is stored and the loop ends, so a client
        // that closes before sending anything is served as GET /.
        if (line == null) {
          /*
           *                              - connection terminated
           */
          line = "GET / HTTP fake";
          connerr = 1;
          hdr.addElement(line);
          continue;
        }
        // The empty line that ends the headers is stored as well; it has no space, so processHTTP
        // leaves it out of the header map.
        connerr = (line.length() == 0) ? 1 : 0;
        hdr.addElement(line);
      }
    } catch (Exception e) {
      // A read failure counts as a bad request only when no line was read; otherwise the lines
      // read so far are handled.
      if (hdr.size() == 0) {
        ERR.Error(m_id, HTTP.BAD_REQ, os, soc, "Bad Connection?");
        return;
      }
    }

    /*
     *              Almost a request - must have "HTTP" inline.
     */
    line = (String) hdr.elementAt(0);
    // Only the first line is checked, and only for the substring HTTP somewhere in it.
    if (line.indexOf("HTTP") == -1) {
      ERR.Error(m_id, HTTP.INT_ERROR, os, soc, "BAD: " + line);
      return;
    }

    /*
     *              Real HTTP.
     */
    try {
      // reload_config runs inside the same try, so a failure there is reported with HTTP.INT_ERROR
      // like a handling failure.
      reload_config();

      processHTTP(hdr, r, os);
      ERR.WriteLog(m_id, HTTP.OK, soc, line);
    } catch (Exception e) {
      ERR.Error(m_id, HTTP.INT_ERROR, os, soc, e, line);
    }
  }

  /**
   *
   *      This function handles an HTTP request.
   *
   */
  private void processHTTP(final Vector hdr, BufferedReader r, OutputStream os) throws Exception {
    String uri = "";

    /*
     *              Isolate the URI.
     */
    String line = (String) hdr.elementAt(0);
    // The URI lies between the first space and the next one: "GET /a/b HTTP/1.0" gives s=4, f=8
    // and uri "/a/b"; a line without a second space makes substring throw.
    int s, f;
    f = line.indexOf(' ');
    s = f + 1;
    f = line.indexOf(' ', s + 1);
    uri = line.substring(s, f);

    /*
     *              Kill any tailing "/"s from the URI.
     */
    if (!uri.equals("/")) {
      // "/docs//" becomes "/docs", while "/" stays as it is.
      while ((uri.length() > 1)
          && (uri.substring(uri.length() - 1).equals("/")))
        uri = uri.substring(0, uri.length() - 1);
    }

    /*
     *              Build our header vector.
     */
    Hashtable i_hdr = new Hashtable();
    String hdr_name, hdr_val;
    // Each line with a space after its first character is split there, and the name keeps its
    // colon, so "Content-Length: 12" is stored as "content-length:" → "12". The request line is
    // stored too, under "get" for example, and a repeated name overwrites the earlier value.
    for (int i = 0; i < hdr.size(); i++) {
      String hdr_line = (String) hdr.elementAt(i);
      f = hdr_line.indexOf(" ");
      if (f > 0) {
        hdr_name = hdr_line.substring(0, f);
        hdr_val = hdr_line.substring(f + 1);
        i_hdr.put(hdr_name.toLowerCase(), hdr_val);
      }
    }

    /*
     *              Start invoking the right function.
     */
    if (line.startsWith("GET"))
      doGet(uri, os);
    else
      if (line.startsWith("POST"))
        doPost(uri, r, os, i_hdr);
      else
        if (line.startsWith("HEAD"))
          doHead(uri, os);
        else
          throw new HEx(HTTP.NOT_IMPL, line);
  }

  public void run() {
    Socket soc = null;
    InputStream is;
    OutputStream os;
    ESocket es;

    // A null from the queue, or a null socket, ends this thread.
    while ((es = (ESocket) m_q.get()) != null && (soc = es.socket) != null) {
      is = null;
      // Both streams are reset on each pass, so the cleanup below never closes streams left over
      // from an earlier socket.
      os = null;
      try {
        is = soc.getInputStream();
        os = soc.getOutputStream();
        process(is, os, soc);
        is.close();
        os.flush();
        os.close();
        soc.close();
      } catch (Exception e) {
        /*
         *                      Sweep all channels.
         */
        System.err.println("ERR: Worker : run : " + e.toString());
        e.printStackTrace();
        try {
          if (is != null)
            is.close();
          if (os != null)
            os.close();
          if (soc != null)
            soc.close();
        } catch (Exception ee) {}
      }
    }
  }

}
