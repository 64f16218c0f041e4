/*
 * Shows the user's map link and lets them ask the server for a new one. The ID and link token
 * arrive as intent extras in onCreate. onResume fills any that are missing from default shared
 * preferences, and onPause writes both back. changeURL does the blocking server call on a worker
 * thread and posts every text change back to the UI thread. On success it also clears
 * MainActivity.url, so MainActivity's varInitialize fetches the link again.
 */
package com.melvario.gpsharebasic;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class ConfigActivity extends AppCompatActivity {

    private String androidID;
    private String url;

    private TextView txt_urlMiMapa;

    private AppCompatActivity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        // MainActivity puts both extras, but either may be null if MainActivity had none yet;
        // onResume covers that case.
        Bundle datos = this.getIntent().getExtras();

        androidID = datos.getString("androidID");
        url = datos.getString("url");
    }


    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences datos = PreferenceManager.getDefaultSharedPreferences(this);

        // Preferences only fill values the extras left null, and the default is "" when nothing
        // was saved.
        if(androidID==null) androidID = datos.getString("androidID","");
        if(url==null) url = datos.getString("url","");

        txt_urlMiMapa = (TextView) findViewById(R.id.txt_urlMyMap);

        txt_urlMiMapa.setText("http://locmap.example/url/" + url);
    }

    @Override
    public void onPause(){
        super.onPause();

        // Saves whatever is current, including a url replaced by changeURL once its posted
        // runnable has run.
        SharedPreferences datos = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor miEditor = datos.edit();

        miEditor.putString("androidID", androidID);
        miEditor.putString("url", url);
        miEditor.apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.config_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.back) {
            // The back item acts like the system back button and still falls through to super.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses a new thread because WEB.changeURL joins its own request thread and would otherwise
     * block the UI.
     */
    public void changeURL(View view){
        new Thread(){
            public void run(){
                if(Looper.myLooper() == null) Looper.prepare();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txt_urlMiMapa.setText(R.string.wait);
                    }
                });
                final String new_url = WEB.changeURL(androidID);
                // "error" is WEB's failure answer: the old link is shown again and a server toast
                // is raised.
                if(new_url.equals("error")){

                    txt_urlMiMapa.post(new Runnable() {
                        @Override
                        public void run() {
                            txt_urlMiMapa.setText("http://locmap.example/url/" + url);
                        }
                    });

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, activity.getString(R.string.toast_server), Toast.LENGTH_LONG).show();
                        }
                    });

                    // MainActivity.url is cleared even on failure, so the main screen asks the
                    // server again next time.
                    MainActivity.url = null;

                } else {

                    txt_urlMiMapa.post(new Runnable() {
                        @Override
                        public void run() {
                            txt_urlMiMapa.setText("http://locmap.example/url/" + new_url);
                            MainActivity.url = null;
                            // url is assigned on the UI thread inside the posted runnable,
                            // together with the text that shows it.
                            url = new_url;
                        }
                    });
                }

            }
        }.start();
    }
}
