package app.util;

import android.content.Context;
import android.content.Intent;

public class ShareHelper {

    /**
     * Offers the text to the apps that can send plain text.
     */
    public static void share(Context context, String text, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, subject));
    }
}
