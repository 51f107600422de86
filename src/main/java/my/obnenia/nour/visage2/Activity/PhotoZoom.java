/*
 * Shows one image full-screen: the starting intent must carry a "PhotoZoom" string extra, which
 * Picasso loads and scales to fit the image view.
 */
package my.obnenia.nour.visage2.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import my.obnenia.nour.visage2.R;

public class PhotoZoom extends Activity {

    //region Variables Definitions
    private ImageView mImageViewPhotoZoom;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_zoom);

        //region Variables
        String PhotoZoom = getIntent().getExtras().getString("PhotoZoom");
        // Picasso's fit() waits until this view has been laid out, then scales the image to the
        // view's size.
        mImageViewPhotoZoom = (ImageView) findViewById(R.id.ivPhotoZoom);
        //endregion

        Picasso.with(this).load(PhotoZoom).fit().into(mImageViewPhotoZoom);
    }
}
