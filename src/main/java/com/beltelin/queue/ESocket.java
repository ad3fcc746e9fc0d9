/*
 * Queue event carrying one accepted client socket; in WorkerRequest.run, an ESocket with a null
 * socket ends the worker's loop.
 */
package com.beltelin.queue;

import java.net.Socket;

/*
 *  --------------------------------------------------------------------
 *              ESocket -- General purpose Socket event.
 *  --------------------------------------------------------------------
 */

public class ESocket extends E {

  public Socket socket = null;

  public ESocket(Socket _socket) {
    socket = _socket;
  }

}
