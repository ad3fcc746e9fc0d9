/*
 * Base thread for workers that share a queue and the server config. The reload flag is read once
 * at construction, and reload_config reloads only when it was set, otherwise returning false.
 */
package com.beltelin.hiawatha;

import com.beltelin.config.CServer;
import com.beltelin.queue.Q;

abstract class Worker extends Thread {
	protected Q	      m_q    = null;
	protected CServer m_cfg  = null;
	private   boolean m_reloadconfig;

	Worker(Q _q, CServer _cfg) {
		m_q	   = _q;
		m_cfg  = _cfg;
		m_reloadconfig	= _cfg.GetRELOADCONFIG();
	}

	protected boolean reload_config() throws Exception {
		return m_reloadconfig ? m_cfg.load() : false;
	}

	abstract public void run();
}
