package my.obnenia.nour.visage2.Activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;

import my.obnenia.nour.visage2.Fragment.PhotoFragment;
import my.obnenia.nour.visage2.Fragment.VideoFragment;
import my.obnenia.nour.visage2.Interface.PlayYoutube;
import my.obnenia.nour.visage2.R;

/**
 * Shows the photos or the videos of the gallery, one at a time, switched by two tabs. VideoAdapter
 * calls Play with a video's id. Home finishes itself on the way in, so leaving opens Home again.
 */
public class Gallery extends BaseAppCompatActivity implements PlayYoutube {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        handleBackButton();
        getSupportActionBar().setTitle(R.string.Gallery);

        TabLayout mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.Photos));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.Videos));
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    getFragmentManager().beginTransaction().replace(R.id.flGallery, new PhotoFragment()).commit();
                } else {
                    getFragmentManager().beginTransaction().replace(R.id.flGallery, new VideoFragment()).commit();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Adding the first tab selects it before the listener is set, so Photos is put in here.
        getFragmentManager().beginTransaction().replace(R.id.flGallery, new PhotoFragment()).commit();
    }

    /**
     * Opens the video in a YouTube app, or in whatever handles its web address when none is
     * installed.
     */
    @Override
    public void Play(String id) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + id)));
        }
    }

    @Override
    public void onBackPressed() {
        Intent mIntentHome = new Intent(this, Home.class);
        finish();
        startActivity(mIntentHome);
    }
}
