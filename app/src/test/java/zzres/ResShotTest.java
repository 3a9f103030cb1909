package zzres;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.gardario.android.anywhere.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w800dp-h450dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResShotTest {
    private void shot(Activity a, int id, ViewGroup parent, String name) throws Exception {
        View v = LayoutInflater.from(a).inflate(id, parent, parent instanceof ConstraintLayout);
        View root = parent instanceof ConstraintLayout ? parent : v;
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(450, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 450);
        Bitmap b = Bitmap.createBitmap(800, 450, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF404040);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/res/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
    @Test
    public void shots() throws Exception {
        Activity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        shot(a, R.layout.agora_video_call, new ConstraintLayout(a), "video_call");
        shot(a, R.layout.setting_panel_normal, new FrameLayout(a), "setting_panel");
        shot(a, R.layout.tvu_scan_capture, new FrameLayout(a), "scan");
        shot(a, R.layout.party_line_bottom_create_dialog_layout, new FrameLayout(a), "pl_create");
        shot(a, R.layout.config_setting, new FrameLayout(a), "config");
        shot(a, R.layout.agora_rename_layout, new FrameLayout(a), "rename");
    }
}
