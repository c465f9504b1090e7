package com.samsung.dct.consumerretailagent.h;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as its host: the Application from the manifest, then the launcher
 * activity (or -Dactivity=class), a service (-Dservice=class) or a broadcast (-Daction=..., -Dextras=k=v,...).
 * Prints what the screen shows and writes a PNG of it under the build directory.
 * Run: mvn -q -o test -Dtest=StartApp [-Dactivity=...|-Dservice=...|-Daction=... -Dextras=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static String option(String name) {
        String v = System.getProperty(name);
        return v == null || v.isEmpty() || v.startsWith("${") ? null : v;
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        String service = option("service"), action = option("action"), activity = option("activity");
        // The app's own services that its code binds get their binders, as the platform hands them over.
        for (String bound : new String[] {"com.samsung.dct.sta.service.StaService",
                "com.samsung.dct.sta.reporting.model.WearableFileReceiver",
                "com.samsung.dct.sta.reporting.malmanager.MALService"}) {
            Service s = Robolectric.buildService(Class.forName(bound).asSubclass(Service.class)).create().get();
            Intent bind = new Intent().setClassName(app, bound);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), s.onBind(bind));
        }
        Intent next = null;
        if (service != null) {
            Intent intent = extras(new Intent().setClassName(app, service).setAction(action));
            Service s = Robolectric.buildService(Class.forName(service).asSubclass(Service.class), intent)
                    .create().startCommand(0, 1).get();
            System.out.println("Service started: " + s.getClass().getName());
        } else if (action != null) {
            app.sendBroadcast(extras(new Intent(action).setPackage(app.getPackageName())));
            System.out.println("Broadcast sent: " + action);
        } else if (activity != null) {
            next = new Intent().setClassName(app, activity);
        } else {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
            if (found.isEmpty()) {
                System.out.println("Launcher activity: none declared");
            } else {
                next = main.setClassName(app, found.get(0).activityInfo.name);
            }
        }
        settle();
        for (int i = 0; i < 5 && next != null; i++) {
            ComponentName c = next.getComponent();
            System.out.println("Activity: " + c.getClassName());
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(c.getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("  (declared, not in the build yet)");
                break;
            }
            Activity a = Robolectric.buildActivity(cls, next)
                    .setup().get();
            settle();
            View root = a.getWindow().getDecorView().getRootView();
            print(root);
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) {
                System.out.println("Dialog:");
                print(d.getWindow().getDecorView());
            }
            save(root, c.getClassName());
            next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                System.out.println("Starts: " + next);
                next = null;
            }
        }
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("Service started: " + s.getComponent());
        }
    }

    private static Intent extras(Intent intent) {
        String extras = option("extras");
        if (extras != null) {
            for (String kv : extras.split(",")) {
                String[] p = kv.split("=", 2);
                intent.putExtra(p[0], p.length > 1 ? p[1] : "");
            }
        }
        return intent;
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  [" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i));
            }
        }
    }

    private static void save(View root, String name) throws Exception {
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("buildDir", "target"), "start-" + name.substring(name.lastIndexOf('.') + 1) + ".png");
        try (FileOutputStream f = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("Picture: " + out);
    }
}
