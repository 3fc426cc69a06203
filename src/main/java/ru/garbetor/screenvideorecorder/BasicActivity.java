package ru.garbetor.screenvideorecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

/**
 * Main window: the navigation host with the video list, a Record item and the mic_on switch. It
 * closes on the exit broadcast that RecordService sends.
 */
public class BasicActivity extends AppCompatActivity {

    private final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic);
        registerReceiver(exitReceiver, new IntentFilter("ru.garbetor.screenvideorecorder.exit"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(exitReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_basic, menu);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        menu.findItem(R.id.action_mic).setChecked(prefs.getBoolean("mic_on", true));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_record) {
            startActivity(InitActivity.createChangeStateIntent(this, "start", RecordService.IS_RECORDING));
            return true;
        }
        if (item.getItemId() == R.id.action_mic) {
            item.setChecked(!item.isChecked());
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("mic_on", item.isChecked()).apply();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
