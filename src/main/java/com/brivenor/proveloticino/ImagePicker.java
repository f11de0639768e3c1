package com.brivenor.proveloticino;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;

import java.io.InputStream;

/**
 * The photo source of a report: the gallery or the camera.
 */
public class ImagePicker {

    /**
     * One chooser that offers the gallery, whose result carries the picked image's Uri, and the
     * camera, whose result carries a thumbnail Bitmap in the extra "data".
     */
    public static Intent getPickImageIntent(Context context) {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent chooserIntent = Intent.createChooser(pickIntent, "Scegli una foto");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});
        return chooserIntent;
    }

    /**
     * The Bitmap picked in the gallery, or null when nothing was picked.
     */
    public static Bitmap getImageFromResult(Context context, int resultCode, Intent imageReturnedIntent) {
        if (resultCode == Activity.RESULT_OK && imageReturnedIntent != null && imageReturnedIntent.getData() != null) {
            try {
                InputStream is = context.getContentResolver().openInputStream(imageReturnedIntent.getData());
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                return bitmap;
            } catch (Exception e) {
                Log.w("ImagePicker", "Error reading image " + imageReturnedIntent.getData());
            }
        }
        return null;
    }
}
