package com.melvario.gpsharebasic;

/**
 * Asks the server for this device's link id, or "no_user"; WEB.getURL waits for it to end.
 */
class GetURL_Thread extends Thread {

    @Override
    public void run() {
        // The answer, "no_user" included, replaces WEB.url, so callers must tell it apart from a
        // link.
        WEB.url = WEB.ask("getURL", "");
    }
}
