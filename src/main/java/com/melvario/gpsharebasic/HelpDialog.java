/*
 * Shows the help layout as its own activity, and closeDialog takes a View so a layout can bind it
 * as a click handler that finishes it.
 */
package com.melvario.gpsharebasic;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class HelpDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_dialog);
    }

    public void closeDialog(View view){
        this.finish();
    }

}
