package my.obnenia.nour.visage2.Activity;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * The screens' base: the toolbar's up arrow leaves the screen the way its back key does.
 */
public class BaseAppCompatActivity extends AppCompatActivity {

    /**
     * Shows the up arrow; call after setSupportActionBar.
     */
    protected void handleBackButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A screen whose own handler has already finished it keeps the way out it chose.
        if (item.getItemId() == android.R.id.home && !isFinishing()) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
