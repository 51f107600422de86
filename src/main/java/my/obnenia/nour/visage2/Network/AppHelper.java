/*
 * Turns a bitmap into bytes for an upload.
 */
package my.obnenia.nour.visage2.Network;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class AppHelper {

    /**
     * The bitmap as JPEG bytes, ready for an upload.
     */
    public static byte[] getFileDataFromBitmap(Context context, Bitmap bitmap) {
        ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
        // JPEG at quality 80 out of 100 makes the bytes smaller at some loss of detail; compress
        // writes into the in-memory stream, whose array is then returned.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, mByteArrayOutputStream);
        return mByteArrayOutputStream.toByteArray();
    }
}
