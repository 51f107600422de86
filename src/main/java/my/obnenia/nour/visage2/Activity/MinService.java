/*
 * onCreate reads the extras once and hands the list and the title to MinServiceAdapter, which
 * fills the list view with item_min_service rows; the screen makes no request of its own.
 */
package my.obnenia.nour.visage2.Activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import java.util.ArrayList;

import my.obnenia.nour.visage2.Adapter.MinServiceAdapter;
import my.obnenia.nour.visage2.Model.MineServiceModel;
import my.obnenia.nour.visage2.R;

/**
 * Lists the services of one service type, handed on by ServiceAdapter in the "MinServiceTitle"
 * and "MinService" extras. The type's name is the toolbar title.
 */
public class MinService extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_min_service);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        handleBackButton();
        // getExtras returns null when the intent has no extras, so opening this screen without
        // them throws here.
        String mTitle = getIntent().getExtras().getString("MinServiceTitle");
        ArrayList<MineServiceModel> models = getIntent().getExtras().getParcelableArrayList("MinService");
        getSupportActionBar().setTitle(mTitle);
        ListView mListViewMinService = (ListView) findViewById(R.id.lvMinService);
        // The title also goes to the adapter, along with the rows.
        MinServiceAdapter mMinServiceAdapter = new MinServiceAdapter(this, R.layout.item_min_service, models, mTitle);
        mListViewMinService.setAdapter(mMinServiceAdapter);
    }
}
