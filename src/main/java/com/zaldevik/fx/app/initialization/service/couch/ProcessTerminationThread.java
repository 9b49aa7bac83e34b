/*
 * Thread that stops a given process if it still runs. exitValue throws IllegalThreadStateException
 * for a live process, which leads to destroy and a wait for its end.
 */
package com.zaldevik.fx.app.initialization.service.couch;

class ProcessTerminationThread extends Thread {

  final Process process;
  final CouchDbProcessInitializer couchDbProcessInitializer;

  ProcessTerminationThread(CouchDbProcessInitializer couchDbProcessInitializer, Process process) {
    super();
    this.couchDbProcessInitializer = couchDbProcessInitializer;
    this.process = process;
  }

  @Override
  public void run() {
    super.run();
    try {
      process.exitValue();
    } catch (IllegalThreadStateException e) {
      process.destroy();
      try {
        // An interrupt during the wait only prints the trace and the thread ends.
        process.waitFor();
      } catch (InterruptedException e1) {
        e1.printStackTrace();
      }
    }
  }
}
