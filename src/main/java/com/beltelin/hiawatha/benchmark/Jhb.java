/*
 * Load generator: main builds a coordinating Jhb and calls test, which starts nt worker Jhb
 * threads that each fetch the URL nr times and read every response to the end. Workers report to
 * the coordinator passed as m_sync: incNErrs counts failed requests, and decNTR lowers the running
 * count and wakes test. test waits on its own monitor until the count reaches zero, then prints
 * elapsed time, total requests, rate and errors to standard error.
 */
package com.beltelin.hiawatha.benchmark;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;

/*
 *  --------------------------------------------------------------------
 *              Jhb -- Java httpd benchmarking tool.
 *  --------------------------------------------------------------------
 */

public class Jhb extends Thread {

  /**
   * Only worker threads use these four fields; the coordinator made by the no-argument constructor
   * leaves them unset.
   */
  URL m_url = null;
  int m_n = 0;
  int m_nreq = 0;
  Jhb m_sync = null;
  /**
   * Both counters live on the coordinator and are touched only through its synchronized methods.
   */
  private int NTR = 0;
  private int NErrs = 0;

  public Jhb() {}

  /**
   * 
   *      Ctor.
   */

  public Jhb(final URL a_url, final int a_n, final int a_nreq, Jhb a_sync) {
    m_url = a_url;
    m_n = a_n;
    m_nreq = a_nreq;
    m_sync = a_sync;
  }

  /**
   * 
   *      Decrement.
   */

  public synchronized void decNTR() {
    // notifyAll wakes test, which takes the lock again only after this method returns.
    NTR--;
    notifyAll();
  }

  /**
   * 
   *      Number of threads still running.
   */

  public synchronized int getNTR() {
    return NTR;
  }

  /**
   * 
   *      Increment.
   */

  public synchronized void incNErrs() {
    NErrs++;
  }

  /**
   * 
   *      Main.
   */

  public static void main(String[] argv) throws Exception {
    if (argv.length != 3) {
      System.err.println("Usage: Jhb URL N-threads N-requests");
      System.exit(1);
    }

    URL a_url = new URL(argv[0]);
    int nt = Integer.parseInt(argv[1]);
    int nr = Integer.parseInt(argv[2]);

    Jhb j = new Jhb();
    j.test(a_url, nt, nr);
  }

  /**
   * 
   *      This function fires a series of requests at the server.
   */

  public void run() {
    int i;
    for (i = 0; i < m_nreq; i++) {
      System.out.println(m_n + "(" + i + ") ");
      try {
        InputStream is = m_url.openConnection().getInputStream();
        int tot = 0;

        byte buf[] = new byte[1024];
        int n = 0;
        // tot sums the bytes of the whole body; read returns -1 only at end of stream.
        while ((n = is.read(buf)) >= 0)
          tot += n;
        is.close();
        System.out.println(m_n + "(" + i + ") = " + tot + ". ");
      } catch (Exception e) {
        System.err.println(e);
        // A failed request counts one error, and the loop goes on to the next request.
        m_sync.incNErrs();
      }
    }
    // Called once per thread after all its requests, whether they failed or not.
    m_sync.decNTR();
  }

  /**
   * 
   *      Set the number of running threads.
   */
  public synchronized void setNTR(int e) {
    NTR = e;
  }

  /**
   * 
   *      Test the URL.
   */
  public synchronized void test(URL a_url, int nt, int nr) throws Exception {
    long st = new Date().getTime();
    // The count is set before any thread starts, so a thread that finishes early cannot bring it
    // to zero ahead of the others.
    setNTR(nt);

    for (int i = 1; i <= nt; i++) {
      new Jhb(a_url, i, nr, this).start();
    }

    /*
     *              Wait for all threads to finish.
     */
    while (getNTR() != 0)
      wait();

    long end = new Date().getTime();

    System.err.println("");
    System.err.println("***********************************************");
    System.err.println("Time: " + (end - st) / 1000.0 + " sec.");
    System.err.println("Req: " + (nr * nt));
    // The rate is total requests times 1000 over elapsed milliseconds, e.g. 4 threads × 50
    // requests in 2500 ms gives 80.0.
    System.err.println("Req/Sec: " + ((nr * nt) * 1000.0 / (end - st)));
    System.err.println("Errors: " + NErrs);
  }

}
