/*
 * Starts the server. main takes the config path (default "server.cfg"), and init loads it and
 * hands it once to SECURITY and SPOOL. loop then starts the logger thread, registers its queue
 * with ERR, starts the request workers and accepts connections forever, putting each socket on one
 * shared queue that any worker may take from. A failure in loop exits with status 1, while a
 * failure in init ends main after printing.
 */
package com.beltelin.hiawatha;

import com.beltelin.config.CServer;
import com.beltelin.queue.ESocket;
import com.beltelin.queue.Q;
import com.beltelin.tools.SAX;

import java.net.ServerSocket;

public class Server {
	private static String	m_config	= null;

	private static CServer	m_cfg	 	= null;
	private static int		m_port  	= 0;
	private static int		m_nworkers	= 0;

	private Server(String config) {
		m_config = config;
	}

	private void init() throws Exception {
		m_cfg = new CServer(m_config);
		m_cfg.load();

		m_port	  = m_cfg.GetPORT();
		m_nworkers= m_cfg.GetWORKERS();

		SECURITY.setConfig (m_cfg);
		SPOOL.setSpoolDir (m_config, m_port);
	}

	/**
	 * The log queue must be registered before request workers start, since their errors are logged
	 * through it.
	 */
	private synchronized void loop() {
		System.err.println ("Server: forking " + m_nworkers + " workers.");
		System.err.println ("Reload config: " + m_cfg.GetRELOADCONFIG());
		System.err.println ("Debug: " + m_cfg.GetDEBUG());

		ERR.setDebug(m_cfg.GetDEBUG());

		Q log_q = new Q();
		try {
			new WorkerLogger(log_q, m_cfg).start();
		} catch ( Exception e ) {
			System.err.println("ERR: Log Init " + e.toString() + " ... exiting ...");
			e.printStackTrace();
			System.exit(1);
		}
		ERR.setLoggingQueue (log_q);

		Q q = new Q	();
		for ( int i = 0; i < m_nworkers; i++)
			new WorkerRequest(i, q, m_cfg).start();

		try {
			System.err.println ("Server: listening on port: " + m_port);
			ServerSocket ss = new ServerSocket (m_port);
			while (true) {
				// Each accepted socket is queued at once; this thread does no request work itself.
				q.put (new ESocket(ss.accept()));
			}
		} catch ( Exception e ) {
			System.err.println("ERR: Server (loop): " + e.toString() + " ... exiting... ");
			e.printStackTrace();
			System.exit(1);
		}
	}

	public static void main (String[] argv) {
		String s = argv.length > 0 ? argv[0] : "server.cfg";
		Server server = new Server(s);
		try {
			server.init();
			server.loop();
		} catch (Exception e) {
			// SAXException2String may give null, and then the plain exception text is printed
			// instead.
			s = SAX.SAXException2String(e);
			if ( s == null )
				System.err.println(e.toString());
			else System.err.println(s);
			System.err.println("Exiting.");
		}
	}
}
