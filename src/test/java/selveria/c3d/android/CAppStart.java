package selveria.c3d.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): starts the app in Robolectric as a device does, and shows what a person sees.
 * `mvn -B -o test -Dtest=CAppStart` launches the launcher activity (MAIN/LAUNCHER, resolved through the package
 * manager), follows each activity it starts to the main screen, prints the texts on the screen, the dialogs shown
 * and the errors the app logged, and writes target/start.png. With -Dc3dm=/path/file.c3dm it hands that file over
 * as another app does, a VIEW intent with its file:// Uri resolved to the file association activity, and follows
 * the open that the main screen starts, each result handed back, to the main screen. Not a test: surefire's
 * default includes don't match its name, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class CAppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // As on a device: an Arm CPU, for which the engine picks its mobile file readers (CSystemChecker).
        System.setProperty("os.arch", "aarch64");
        String c3dm = System.getProperty("c3dm");
        Intent intent;
        if (c3dm == null || c3dm.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        } else {
            if (c3dm.equals("example")) // the tests' model, made as they make it
                c3dm = selveria.c3d.android.testdata.CTestModels.model(new File("target/example"), "Office").getPath();
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(c3dm).getAbsoluteFile()), "application/octet-stream");
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null)
            throw new IllegalStateException("No activity takes " + intent);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);

        Activity activity = launch(intent);
        ShadowActivity.IntentForResult next;
        String main = app.getPackageName() + ".C3dMainActivity";
        while (!activity.getClass().getName().equals(main) && (next = shadowOf(activity).getNextStartedActivityForResult()) != null)
            activity = launch(next.intent);
        follow(activity, false);

        System.out.println("== " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing())
                continue;
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.type >= Log.ERROR)
                System.out.println("== log E/" + item.tag + ": " + item.msg + (item.throwable != null ? " (" + item.throwable + ")" : ""));
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());

        // As a person sees it: the activity's window, and over it each dialog shown, centred, dimming what lies behind
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        decor.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing())
                continue;
            WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
            if ((attributes.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
                canvas.drawColor(Color.argb((int) (attributes.dimAmount * 255), 0, 0, 0));
            View window = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        File png = new File("target", "start.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png);
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("-> " + type.getName() + (intent.getData() != null ? " " + intent.getData() : ""));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // Runs each activity that the given one started for a result, as the system does, until it finishes (its work
    // runs in the background: two minutes at most), and hands its result back.
    private static void follow(Activity parent, boolean untilFinished) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            ShadowLooper.idleMainLooper();
            ShadowActivity.IntentForResult next = shadowOf(parent).getNextStartedActivityForResult();
            if (next != null) {
                Activity child = launch(next.intent);
                follow(child, next.requestCode >= 0);
                if (next.requestCode >= 0)
                    shadowOf(parent).receiveResult(next.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            } else if (!untilFinished || parent.isFinishing() || System.currentTimeMillis() > end) {
                return;
            } else {
                Thread.sleep(50);
            }
        }
    }

    // Every shown TextView (buttons too) in screen order, a button's text in brackets.
    private static void print(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
                System.out.println(view instanceof Button ? "[" + text + "]" + (view.isEnabled() ? "" : " (disabled)") : text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
