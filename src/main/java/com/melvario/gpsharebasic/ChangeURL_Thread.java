package com.melvario.gpsharebasic;

/**
 * Asks the server for a new link id for this device; WEB.changeURL waits for it to end.
 */
class ChangeURL_Thread extends Thread {

    @Override
    public void run() {
        // Runs off the main thread, where Android refuses network calls. The answer replaces
        // WEB.url unchecked.
        WEB.url = WEB.ask("changeURL", "");
    }
}
