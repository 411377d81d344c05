package in.bravebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import in.bravebex.common.framework.Scene;
import in.bravebex.common.framework.SceneActivity;
import in.bravebex.common.framework.Scenes;
import in.bravebex.launcher.LauncherActivityBase;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubs.server.StandInServer;

/**
 * The program's start on Robolectric, the host: it does Android's part and no more. It builds the
 * activity the manifest names for the intent, carries each startActivity on to the activity it
 * names (and each started service on to its service), lets the main looper run as time passes, and
 * prints each launcher step and each scene as it appears. It plays no part of the user. Not a test.
 * <p>
 * Options: none starts from the launcher intent; {@code --main} starts MainActivity as the launcher
 * does after its steps; {@code --view FILE MIME} sends a VIEW intent for an image or video file;
 * {@code --seconds N} runs the main looper N seconds (default 10).
 * <p>
 * Robolectric's Android runs only inside its JUnit runner, so main hands the options over in system
 * properties and runs {@link #run()} through JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--main":
                    System.setProperty("start.mode", "main");
                    break;
                case "--view":
                    System.setProperty("start.mode", "view");
                    System.setProperty("start.file", new File(args[++i]).getAbsolutePath());
                    System.setProperty("start.type", args[++i]);
                    break;
                case "--seconds":
                    System.setProperty("start.seconds", args[++i]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown option: " + args[i]);
            }
        }
        // the outside hosts the program talks to
        StandInServer.start();
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private ActivityController<? extends Activity> activity;
    private Fragment step;
    private Scene scene;
    private long startTime;
    private int startId;

    @Test
    public void run() throws Exception {
        final String mode = System.getProperty("start.mode", "launcher");
        final Intent intent;
        if (mode.equals("view")) {
            // the media scanner has indexed the file; the phone is sideways, as the launcher's orientation step asks
            RuntimeEnvironment.setQualifiers("+land");
            Robolectric.setupContentProvider(MediaStoreFile.class, MediaStore.AUTHORITY);
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(
                    Uri.fromFile(new File(System.getProperty("start.file"))), System.getProperty("start.type"));
        } else {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        startTime = SystemClock.uptimeMillis();
        ResolveInfo target = app.getPackageManager().resolveActivity(intent.setPackage(app.getPackageName()), 0);
        startActivity(intent.setClassName(target.activityInfo.packageName, target.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        if (mode.equals("main")) {
            ((LauncherActivityBase) activity.get()).launchMainActivity();
        }

        final long end = startTime + Long.parseLong(System.getProperty("start.seconds", "10")) * 1000;
        while (SystemClock.uptimeMillis() < end) {
            // the engine keeps time by the wall clock: the looper runs as time passes
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                startService(next);
            }
            while ((next = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> service = services.remove(next.getComponent().getClassName());
                if (service != null) {
                    service.destroy();
                }
            }
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                startActivity(next);
            }
            report();
        }
    }

    private void startActivity(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
            if (target == null) {
                print("left to another app: " + intent);
                return;
            }
            intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        }
        if (activity != null) {
            activity.pause().stop();
            if (activity.get().isFinishing()) {
                activity.destroy();
            }
        }
        print("activity: " + intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        report();
    }

    private void startService(Intent intent) throws ClassNotFoundException {
        final String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, service);
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** Prints the launcher step and the scene each time they change. */
    private void report() {
        final Activity current = activity.get();
        if (current instanceof FragmentActivity) {
            final Fragment shown = ((FragmentActivity) current).getSupportFragmentManager()
                    .findFragmentById(in.bravebex.launchers.base.R.id.fragment);
            if (shown != null && shown != step) {
                print("step: " + shown.getClass().getName());
            }
            step = shown;
        }
        if (current instanceof SceneActivity) {
            final Scene shown = Scenes.current(((SceneActivity) current).getSceneManager());
            if (shown != null && shown != scene) {
                print("scene: " + shown.getClass().getName());
            }
            scene = shown;
        }
    }

    private void print(String line) {
        System.out.printf("%6.1f s  %s%n", (SystemClock.uptimeMillis() - startTime) / 1000.0, line);
    }

    /** MediaStore as the media scanner leaves it: one row, for the file this run opens. */
    public static class MediaStoreFile extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            final File file = new File(System.getProperty("start.file"));
            final MatrixCursor cursor = new MatrixCursor(projection);
            if (selectionArgs == null || !file.getPath().equals(selectionArgs[0])) {
                return cursor;
            }
            final BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), size);
            final Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.MediaColumns._ID: row[i] = 1; break;
                    case MediaStore.MediaColumns.DATA: row[i] = file.getPath(); break;
                    case MediaStore.MediaColumns.DISPLAY_NAME: row[i] = file.getName(); break;
                    case MediaStore.MediaColumns.TITLE: row[i] = file.getName().replaceFirst("\\.[^.]*$", ""); break;
                    case MediaStore.MediaColumns.WIDTH: row[i] = size.outWidth; break;
                    case MediaStore.MediaColumns.HEIGHT: row[i] = size.outHeight; break;
                    default: break;
                }
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return System.getProperty("start.type");
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException("the run's MediaStore only answers queries");
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("the run's MediaStore only answers queries");
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("the run's MediaStore only answers queries");
        }
    }
}
