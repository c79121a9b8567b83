package com.albelix.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.albelix.point.R;
import com.albelix.qrcodescanner.QRCodeScannActivity;
import com.albelix.utils.BaseActivity;

/** The app's start: the home screen. */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new HomeFragment()).commit();
        }
    }

    /** The home screen's menu item "Check in" opens the scan screen (HomeFragment inflates the menu). */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.qr_scan_action_button) {
            startActivity(new Intent(this, QRCodeScannActivity.class).putExtra("isFromDrawer", true));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The home screen is the top of the app: no back arrow. */
    public void setHomeUpIndicator() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }
}
