package com.gardario.android.anywhere;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.gardario.android.activity.TvuPreviewActivity;
import com.gardario.android.sdk.TVUAnywhereSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the program under Robolectric with the stand-ins, opens the preview screen, prints
 * what it shows and writes its picture to app/target/preview.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartedApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        TvuPreviewActivity activity = Robolectric.buildActivity(TvuPreviewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TVUAnywhereSDK sdk = TVUAnywhereSDK.getInstance();
        System.out.println("Peer id:    " + sdk.tvuGetMyPeerID());
        System.out.println("Receivers:  " + sdk.tvuGetReceiverNameList());
        System.out.println("Live:       " + sdk.tvuGetLivingReceiverName() + " (status " + sdk.tvuGetLivingReceiverStatus() + ")");
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File(System.getProperty("buildDirectory", "target"), "preview.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture:    " + png);
    }
}
