/*
 * Only sets the history layout as its content; all loading and display happen in what that layout
 * holds.
 */
package co.ixmelix.wallet.client;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows all of the user's coupons through HistoryActivityFragment.
 */
public class HistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
    }
}
