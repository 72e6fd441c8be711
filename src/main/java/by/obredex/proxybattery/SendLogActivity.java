/*
 * Shows the crash trace passed in the intent's "trace" extra. The send button hands that text to
 * another app through ACTION_SEND and then closes this screen.
 */
package by.obredex.proxybattery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * The by.obredex.proxybattery.SEND_LOG screen: shows a crash's stack trace, the extra "trace" of
 * BatteryActivity.handleUncaughtException, and offers to send it.
 */
public class SendLogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_log);
        // The trace is final so the click listener can reuse it. A missing extra gives null, which
        // the TextView shows as empty text and which is sent as a null body.
        final String trace = getIntent().getStringExtra("trace");
        ((TextView) findViewById(R.id.trace)).setText(trace);
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_log_title));
                send.putExtra(Intent.EXTRA_TEXT, trace);
                startActivity(send);
                // finish() runs right after startActivity, so coming back from the share target
                // does not return to this screen.
                finish();
            }
        });
    }
}
