package launch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.AppRun;
import unnamed.Screens;

/**
 * The start: runs the server stand-in, launches the app from its launcher activity as a user
 * does, follows the splash into the main screen (opening the drawer in drawer mode), prints what
 * it shows and saves a picture of it under target/.
 * Run with: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 * The picture needs Robolectric's native graphics, which it has for Linux on x86-64 (and macOS)
 * only: tools/resources.sh turns them on for this package there (launch/robolectric.properties);
 * elsewhere the screen is printed without a picture.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch extends AppRun.ServerTest {

    @Test
    public void drawer() throws Exception {
        show("0", "main-screen-drawer.png");
    }

    @Test
    public void tabs() throws Exception {
        show("1", "main-screen-tabs.png");
    }

    private void show(String layoutMode, String picture) throws Exception {
        server.start.apps.get("com.zenbetix.como").change("layoutMode", layoutMode);
        Activity main = AppRun.drawn(AppRun.launch());
        // In drawer mode the sections are in the drawer: it is opened as a user does.
        if (layoutMode.equals("0")) Screens.openDrawer(main);
        System.out.println("== " + main.getClass().getSimpleName() + " (layout mode " + layoutMode + ")");
        print(main.getWindow().getDecorView(), "");
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            System.out.println("no picture: Robolectric has no native graphics on this machine");
            return;
        }
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", picture);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getAbsolutePath());
    }

    /** Prints the texts the screen shows, indented by depth. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
