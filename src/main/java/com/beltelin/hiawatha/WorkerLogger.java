/*
 * Thread that takes log entries from its queue until get returns null and appends each one,
 * flushed, to the file named in the config's LOG section. Without that section, entries are taken
 * and discarded. After a write failure the file is closed and logging stays off for the rest of
 * the run.
 */
package com.beltelin.hiawatha;

import com.beltelin.config.CServer;
import com.beltelin.queue.ELogEntry;
import com.beltelin.queue.Q;

import java.io.FileWriter;
import java.util.Hashtable;

class WorkerLogger extends Worker {
	private FileWriter	m_ow = null;

	WorkerLogger (Q _q, CServer _cfg) throws Exception {
		super (_q, _cfg);

		Hashtable logcfg = _cfg.GetLOG();
		if ( logcfg != null ) {
			String logname = (String)logcfg.get("#text");
			// Opened in append mode, so entries from earlier runs are kept.
			m_ow = new FileWriter(logname, true);
			System.err.println ("Logging is on: " + logname);
		} else
			System.err.println ("Logging is off");
	}

	private void dumpEntry (ELogEntry entry) {
		if ( m_ow == null )
			return;

		try {
			String s = entry.toString();
			m_ow.write (s, 0, s.length());
			m_ow.flush();
		} catch ( Exception e ) {
			System.err.println ("Error writing to logfile.");
			System.err.println (e.toString());

			try {
				m_ow.close();
			} catch ( Exception ee ) { };
			m_ow = null;
		}
		return;
	}
	
	public void run() {
		ELogEntry entry = null;

		while ( (entry = (ELogEntry)m_q.get()) != null ) {
			try {
				dumpEntry (entry);
			} catch ( Exception e ) {
				System.err.println ("ERR: Logger : " + e.toString());
				m_ow = null;
			}
		}
	}
}
