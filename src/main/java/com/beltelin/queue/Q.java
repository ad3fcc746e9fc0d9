package com.beltelin.queue;

/*
 *  --------------------------------------------------------------------
 *              Q -- A general purpose queue.
 *  --------------------------------------------------------------------
 */

public class Q {

  E head = null;
  E tail = null;

  /**
   * 
   *      Return the top of the queue.
   */

  public synchronized E get() {
    while (head == null) {
      try {
        wait();
      } catch (InterruptedException e) {
        return null;
      }
    }
    E rc = head;
    head = head.next;
    if (head == null)
      tail = null;
    return rc;
  }

  /**
   * 
   *      Put something back on the queue.
   */

  public synchronized void put(E e) {
    if (tail == null)
      head = e;
    else
      tail.next = e;
    tail = e;
    e.next = null;
    notifyAll();
  }

}
