/*
 * Plays the host's part from the command line, taking the deep link and an optional picture file
 * from system properties. It prints what the launch data, package name and version calls return.
 * When a picture is given, it runs the compressed avatar flow: TakePhoto, the dialog's positive
 * button, a granted permission, then the picked file. It ends by printing each message sent to the
 * game, with the saved image's size. Unlike MainActivityTest it asserts nothing and only reports.
 */
package com.zalvanex.rainbow;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the host's part: Android launches MainActivity for a tapped link, then the Unity game
 * calls its public methods as its C# does. Run by the README's start command:
 * mvn -q test -Dtest=UnityGameExample -Dlink=&lt;deep link&gt; -Dimage=&lt;picture file&gt;
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityGameExample {

    @Test
    public void play() {
        // Sends Robolectric's log to standard output, so the UnityPlayer messages and any other
        // logging show up in the console as they happen.
        ShadowLog.stream = System.out;
        String link = System.getProperty("link", "rainbow://lobby/room?id=7");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, view)
            .create().start().resume().get();

        System.out.println("getLaunchData() -> " + activity.getLaunchData());
        // The second call is quoted because the data is handed over only once, and its empty
        // answer would otherwise print as nothing.
        System.out.println("getLaunchData() -> \"" + activity.getLaunchData() + "\"");
        String packageName = activity.GetPackagerName();
        System.out.println("GetPackagerName() -> " + packageName);
        System.out.println("GetVersionInfo(" + packageName + ") -> " + activity.GetVersionInfo(packageName));

        String image = System.getProperty("image", "");
        // Without a picture, only the read-only calls above are shown.
        if (image.isEmpty()) {
            return;
        }
        activity.TakePhoto(true);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Each idle runs the posted work: first the dialog's appearance, then the click's
        // permission request.
        shadowOf(Looper.getMainLooper()).idle();

        // The user grants the album permission in the system dialog.
        String permission = Manifest.permission.READ_MEDIA_IMAGES;
        shadowOf(activity.getApplication()).grantPermissions(permission);
        // 100 is the request code TakePhoto asks with; any other code would leave the picker
        // closed.
        activity.onRequestPermissionsResult(100, new String[] { permission },
            new int[] { PackageManager.PERMISSION_GRANTED });

        // The user picks the picture.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(new File(image))));

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("GameManager received: " + item.msg);
            // Takes the text between the first '(' and the final character:
            // "GameManager.LoadUserCustomizeHead(/x/image.jpg)" gives "/x/image.jpg".
            String path = item.msg.substring(item.msg.indexOf('(') + 1, item.msg.length() - 1);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Reads only the saved image's dimensions, which are printed with its size on disk.
            BitmapFactory.decodeFile(path, bounds);
            System.out.println("saved image: " + bounds.outWidth + "x" + bounds.outHeight + ", "
                + new File(path).length() + " bytes");
        }
    }
}
