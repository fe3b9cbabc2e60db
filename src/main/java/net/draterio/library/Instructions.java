/*
 * Shows a full-screen instructions page with two buttons, both of which close it; the second also
 * opens a web page in a browser app.
 */
package net.draterio.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class Instructions extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, or Android throws an
        // exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.instructions);
        Button play = findViewById(R.id.play);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button gamesbywah = findViewById(R.id.gamesbywah);
        gamesbywah.setBackgroundResource(R.drawable.logo);
        gamesbywah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing before launching the browser means pressing back in the browser does
                // not return to this page.
                finish();
                Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example"));
                startActivity(browseIntent);
            }
        });
    }
}
