package com.melvario.gpsharebasic;

import android.util.Log;

public class WEB {

    /**
     * Static fields shared with the worker threads; a call overwrites any values set by a
     * concurrent one.
     */
    static String android_id;
    static String url;

    static String changeURL(String android_id_arg){

        android_id = android_id_arg;
        // "error" is the default return if the worker sets nothing before notifying.
        url = "error";

        ChangeURL_Thread t1 = new ChangeURL_Thread();
        t1.start();

        try{
            synchronized(t1){
                // Waits for the worker to notify on its own monitor; url is read afterwards.
                t1.wait();
            }
        }catch(Exception e){
            Log.d("Error",e.toString());
        }

        return url;
    }

    static String getURL(String android_id_arg, int view){

        android_id = android_id_arg;
        url = "error";

        GetURL_Thread t2 = new GetURL_Thread();
        t2.start();

        try{
            synchronized(t2){
                t2.wait();
            }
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

        SendGPS_Thread t3 = new SendGPS_Thread();
        t3.start();
    }

}
