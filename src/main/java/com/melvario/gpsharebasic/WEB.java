package com.melvario.gpsharebasic;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

public class WEB {

    /**
     * Static fields shared with the worker threads; a call overwrites any values set by a
     * concurrent one.
     */
    static String android_id;
    static String url;

    static String changeURL(String android_id_arg){

        android_id = android_id_arg;
        // "error" is the default return if the worker sets nothing before it ends.
        url = "error";

        ChangeURL_Thread worker = new ChangeURL_Thread();
        worker.start();

        try{
            // Waits for the worker to end, so an answer that comes first isn't missed; url is
            // read afterwards.
            worker.join();
        }catch(Exception e){
            Log.d("Error",e.toString());
        }

        return url;
    }

    static String getURL(String android_id_arg, int view){

        android_id = android_id_arg;
        url = "error";

        GetURL_Thread worker = new GetURL_Thread();
        worker.start();

        try{
            worker.join();
        }catch(Exception e){
            Log.d("Error",e.toString());
        }

        return url;
    }


    /**
     * Fire-and-forget: starts the worker and returns without waiting.
     */
    static void sendGPS(String android_id_arg){

        android_id = android_id_arg;

        new SendGPS_Thread().start();
    }

    /**
     * One request to the server, which the system property locmap.server may point elsewhere;
     * answers the reply's first line, or "error" when there is none.
     */
    static String ask(String action, String params){

        try{
            URL server = new URL(System.getProperty("locmap.server", "http://locmap.example/"));
            URL request = new URL(server, action + "?android_id=" + URLEncoder.encode(android_id, "UTF-8") + params);
            try(BufferedReader in = new BufferedReader(new InputStreamReader(request.openStream(), "UTF-8"))){
                String line = in.readLine();
                return line == null ? "error" : line;
            }
        }catch(Exception e){
            Log.d("Error",e.toString());
            return "error";
        }
    }

}
