package link.dothis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.startup.InitializationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as Android does it (run: mvn -q test -Dtest=StartApp): the Application that the
 * manifest names, the providers that the manifest declares, then the launcher activity, and each
 * activity that the app starts after it until one stays. Prints that screen and saves it as
 * target/screen.png. -Dtap=id,id,... taps those views in turn, each on the screen that stays. The app's storage is kept in target/device between runs, as a phone keeps it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.Phone.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    static final File BUILD = new File(System.getProperty("build.dir", "target"));
    static final File STORAGE = new File(BUILD, "device");

    /** Dothis with the phone's storage put back before Android would create it. */
    public static class Phone extends Dothis {
        @Override
        public void onCreate() {
            copy(STORAGE, getDataDir());
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
            Robolectric.setupContentProvider(InitializationProvider.class);
            super.onCreate();
        }
    }

    @Test
    public void start() throws Exception {
        Intent next = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("link.dothis");
        Activity screen = null;
        String[] taps = System.getProperty("tap", "").split(",");
        for (int tap = 0; ; tap++) {
            while (next != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (tap >= taps.length || taps[tap].isEmpty()) break;
            System.out.println("tap " + taps[tap] + " on " + screen.getClass().getSimpleName());
            screen.findViewById(screen.getResources().getIdentifier(taps[tap], "id", "link.dothis")).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        View view = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(BUILD, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        link.dothis.Config.myPrefSave.commit();
        copy(screen.getDataDir(), STORAGE);
        System.out.println("Dothis is showing " + screen.getClass().getSimpleName() + " (" + new File(BUILD, "screen.png") + ")");
    }

    static void copy(File from, File to) {
        Path source = from.toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.toPath().resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (Exception e) {
            // nothing kept yet: a first start
        }
    }
}
