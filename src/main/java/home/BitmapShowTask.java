package home;

import android.graphics.BitmapFactory;

import com.vallanor.rdservice.HomeActivity;

/** Shows a captured finger image (BMP file bytes) in the home screen's finger image. */
public class BitmapShowTask implements Runnable {
    public final HomeActivity activity;
    public final byte[] image;

    public BitmapShowTask(HomeActivity activity, byte[] image) {
        this.activity = activity;
        this.image = image;
    }

    @Override
    public void run() {
        try {
            // decodeByteArray gives null for bytes it cannot decode, which clears the image.
            // Exceptions leave the image as it was.
            activity.fingerImage.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
        } catch (Exception ignored) {
        }
    }
}
