/*
 * Exercises MainActivity under Robolectric with native graphics, calling its public methods as the
 * game would and reading the results from shadows of the package manager, clipboard, media scanner
 * and log. The avatar tests run a whole chain: TakePhoto shows a dialog, a button click leads to a
 * permission request or straight to an image picker, the picker's result is fed back through
 * receiveResult, and the saved file's path must then show up in the UnityPlayer log. The helpers
 * keep that order of calls in one place, and the SDK level that one test lowers is put back after
 * every test.
 */
package com.zalvanex.rainbow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Package name for a second app that tests install into the shadow package manager, so that
     * link and launch lookups have something to find.
     */
    private static final String OTHER = "com.example.other";

    /**
     * SDK_INT is a static field that the below-30 test overwrites. Resetting it keeps the other
     * tests' expectations, such as READ_MEDIA_IMAGES and PICK_IMAGES, from running at level 29.
     */
    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    private static MainActivity launch() {
        // setup() takes the activity through create, start, resume and visible, so every public
        // method is called on a fully started activity.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ShadowPackageManager packages(Activity activity) {
        return shadowOf(activity.getPackageManager());
    }

    /** Installs OTHER's Main activity, answering the filter. */
    private static ComponentName installOther(Activity activity, IntentFilter filter) {
        // Both filters used with this helper land on the same Main component, and
        // addActivityIfNotPresent keeps a second call from adding it twice.
        ComponentName main = new ComponentName(OTHER, OTHER + ".Main");
        packages(activity).addActivityIfNotPresent(main);
        packages(activity).addIntentFilterForActivity(main, filter);
        return main;
    }

    /** What reached GameManager through the Unity stand-in. */
    private static List<String> sentToGame() {
        List<String> messages = new ArrayList<>();
        // UnityPlayer.UnitySendMessage logs each message under this tag as
        // GameObject.Method(message), so the log's order is the order the game received them.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static void idle() {
        // Runs every task already posted to the main looper. Without this, work that TakePhoto or
        // a click posts would not have run when the test checks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** TakePhoto(isCompress), then the dialog's button. */
    private static void choose(MainActivity activity, boolean isCompress, int button) {
        // The first idle lets the dialog appear before getLatestAlertDialog looks for it. The
        // second lets the click's consequence, a permission request or a started picker, happen
        // before the caller checks.
        activity.TakePhoto(isCompress);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** The user grants the asked permission; the album then opens. */
    private static Intent grant(MainActivity activity, String permission) {
        // Checks that the first permission asked for is the expected one; at SDK 35 that is
        // READ_MEDIA_IMAGES and at 29 it is WRITE_EXTERNAL_STORAGE.
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(permission);
        // Code 100 is the one TakePhoto asks with (checked in
        // albumOpensOnlyWhenStoragePermissionIsGranted); any other code would not open the album.
        activity.onRequestPermissionsResult(100, new String[] { permission },
            new int[] { PackageManager.PERMISSION_GRANTED });
        // The picker is the activity started for result after the grant, so a caller that needs it
        // must not have consumed that queue entry beforehand.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** A 640x480 picture, stored without loss. */
    private static Uri picture(Context context) throws Exception {
        // At 640x480 the test can check the compressed path's reduction exactly: 640/8 = 80 and
        // 480/8 = 60 are the dimensions expected of the saved avatar.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.YELLOW);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(bitmap).drawCircle(250, 200, 120, blue);
        File file = new File(context.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG ignores the quality value and stores every pixel, so decoding this file gives
            // back exactly the drawn bitmap. The uncompressed test relies on that for its
            // byte-for-byte size check.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** A picked file that holds no image. */
    private static Intent notAnImage(Context context) throws Exception {
        File file = new File(context.getCacheDir(), "picked.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Feeding this after a successful pick checks that a failed decode sends nothing
            // further to the game.
            out.write("not an image".getBytes());
        }
        return new Intent().setData(Uri.fromFile(file));
    }

    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile fills only outWidth and outHeight and allocates no
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    private static String savedImage(Activity activity) {
        // The tests expect MainActivity to write the avatar to this path in the app's external
        // Pictures directory.
        return activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/image.jpg";
    }

    @Test
    public void deepLinkIsHandedOverOnce() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("rainbow://lobby:8080/room?id=7"));
        ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class, view).setup();
        MainActivity activity = controller.get();

        // The first call returns the link split into parts as JSON. The call after it returns "",
        // so the launch data is handed over only once.
        JSONObject link = new JSONObject(activity.getLaunchData());
        assertEquals("rainbow", link.getString("scheme"));
        assertEquals("lobby", link.getString("host"));
        assertEquals(8080, link.getInt("port"));
        assertEquals("/room", link.getString("path"));
        assertEquals("lobby:8080", link.getString("authority"));
        assertEquals("id=7", link.getString("query"));
        assertEquals("", activity.getLaunchData());

        // A pause and resume must not fill the data again from the still-attached VIEW intent.
        controller.pause().resume();
        assertEquals("", activity.getLaunchData());
    }

    @Test
    public void launchWithoutLinkHasNoLaunchData() {
        assertEquals("", launch().getLaunchData());
    }

    @Test
    public void checkPermissionAnswersTheGrant() {
        MainActivity activity = launch();
        assertFalse(activity.checkPermission(Manifest.permission.READ_MEDIA_IMAGES));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        assertTrue(activity.checkPermission(Manifest.permission.READ_MEDIA_IMAGES));
    }

    @Test
    public void requestPermissionAsksOnlyWhenMissing() {
        MainActivity activity = launch();
        // false means the permission was missing and a request was made with the caller's code, 7.
        assertFalse(activity.requestPermission(Manifest.permission.READ_MEDIA_IMAGES, 7));
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Once granted, it returns true and asks nothing, which is why the last request code is
        // still 7 and not 8.
        assertTrue(activity.requestPermission(Manifest.permission.READ_MEDIA_IMAGES, 8));
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void compressedAvatarFromAlbumIsSavedSmallAndSentToGame() throws Exception {
        MainActivity activity = launch();
        // The permission is not granted yet, so the positive button leads to a permission request
        // instead of an open picker.
        choose(activity, true, AlertDialog.BUTTON_POSITIVE);
        Intent picker = grant(activity, Manifest.permission.READ_MEDIA_IMAGES);
        assertEquals("android.provider.action.PICK_IMAGES", picker.getAction());

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
            new Intent().setData(picture(activity)));

        String path = savedImage(activity);
        assertEquals(List.of("GameManager.LoadUserCustomizeHead(" + path + ")"), sentToGame());
        BitmapFactory.Options saved = bounds(path);
        // 80x60 is the 640x480 picture reduced by a factor of 8 on each side.
        assertEquals(80, saved.outWidth);
        assertEquals(60, saved.outHeight);

        // The same picker is answered again with a non-image; the message count must stay at 1.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, notAnImage(activity));
        assertEquals(1, sentToGame().size());
    }

    @Test
    public void uncompressedAvatarKeepsFullSize() throws Exception {
        MainActivity activity = launch();
        // Granting before TakePhoto makes the positive button open the picker directly, with no
        // permission request in between.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        choose(activity, false, AlertDialog.BUTTON_POSITIVE);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;

        Uri picked = picture(activity);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));

        String path = savedImage(activity);
        assertEquals(List.of("GameManager.LoadUserCustomizeHead(" + path + ")"), sentToGame());
        assertEquals(640, bounds(path).outWidth);
        ByteArrayOutputStream quality100 = new ByteArrayOutputStream();
        // Re-encodes the original pixels as JPEG at quality 100. The saved file matching that size
        // shows it was written at full size and full quality with no scaling.
        BitmapFactory.decodeFile(picked.getPath()).compress(Bitmap.CompressFormat.JPEG, 100, quality100);
        assertEquals(quality100.size(), new File(path).length());

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, notAnImage(activity));
        assertEquals(1, sentToGame().size());
    }

    @Test
    public void compressedAvatarBelowSdk30IsCroppedFirst() throws Exception {
        // Below 30 the activity asks for WRITE_EXTERNAL_STORAGE and picks through ACTION_PICK on
        // the media store, and a pick goes through a crop step.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        MainActivity activity = launch();
        choose(activity, true, AlertDialog.BUTTON_POSITIVE);
        Intent picker = grant(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.getData());

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
            new Intent().setData(picture(activity)));
        // The picked image is not sent yet; a crop activity is started that writes to
        // temp_crop.jpg via EXTRA_OUTPUT.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Uri cropFile = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("temp_crop.jpg", cropFile.getLastPathSegment());
        assertTrue(sentToGame().isEmpty());

        // The crop result carries no data; the activity sends the path of the crop's output file
        // itself.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals(List.of("GameManager.LoadUserCustomizeHead(" + cropFile.getPath() + ")"),
            sentToGame());
    }

    @Test
    public void cancelOrCancelledPickSendsNothing() throws Exception {
        MainActivity activity = launch();
        // The negative button must neither ask for a permission nor start any activity.
        choose(activity, true, AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        choose(activity, true, AlertDialog.BUTTON_POSITIVE);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // RESULT_CANCELED with no data must not reach the game.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(sentToGame().isEmpty());
    }

    @Test
    public void albumOpensOnlyWhenStoragePermissionIsGranted() {
        MainActivity activity = launch();
        choose(activity, true, AlertDialog.BUTTON_POSITIVE);
        String[] asked = { Manifest.permission.READ_MEDIA_IMAGES };
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Takes the system's permission dialog off the started-activity queue, so the null checks
        // below see only a picker.
        shadowOf(activity).getNextStartedActivityForResult(); // the system's permission dialog

        // A denial, an empty result array and a grant under another request code (7) must each
        // leave the album closed.
        activity.onRequestPermissionsResult(100, asked, new int[] { PackageManager.PERMISSION_DENIED });
        activity.onRequestPermissionsResult(100, asked, new int[0]);
        activity.onRequestPermissionsResult(7, asked, new int[] { PackageManager.PERMISSION_GRANTED });
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Only a grant answering request 100 opens the picker.
        activity.onRequestPermissionsResult(100, asked, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("android.provider.action.PICK_IMAGES",
            shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void sampleSizeHalvesUntilTheRequestIsReached() {
        BitmapFactory.Options large = new BitmapFactory.Options();
        large.outWidth = 4000;
        large.outHeight = 3000;
        // 8 fits repeated halving: at 8 the image decodes to 500x375, still at least 300 on each
        // side, while 16 would give 250x187.
        assertEquals(8, Util.calculateInSampleSize(large, 300, 300));

        BitmapFactory.Options small = new BitmapFactory.Options();
        small.outWidth = 200;
        small.outHeight = 100;
        // An image already smaller than the request on both sides is decoded at full size, sample
        // size 1.
        assertEquals(1, Util.calculateInSampleSize(small, 300, 300));
    }

    @Test
    public void metaDataIsReadFromTheApplication() {
        MainActivity activity = launch();
        // A key missing from the application's meta-data yields "", not null.
        assertEquals("", activity.GetMetaData("channel"));

        Bundle metaData = new Bundle();
        metaData.putString("channel", "store");
        // Replacing the meta-data Bundle on the package manager's own PackageInfo makes the next
        // lookup see it.
        packages(activity).getInternalMutablePackageInfo(activity.getPackageName())
            .applicationInfo.metaData = metaData;
        assertEquals("store", activity.GetMetaData("channel"));
    }

    @Test
    public void clipboardRoundTrip() {
        MainActivity activity = launch();
        // An empty clipboard reads as "".
        assertEquals("", activity.GetTextFromClipboard());
        activity.ClipDataToClipboard("invite-42");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("invite-42", clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals("invite-42", activity.GetTextFromClipboard());

        // A clip that holds a URI and no text also reads as "".
        clipboard.setPrimaryClip(ClipData.newRawUri("link", Uri.parse("rainbow://lobby")));
        assertEquals("", activity.GetTextFromClipboard());
    }

    @Test
    public void versionInfoAndPackageName() {
        MainActivity activity = launch();
        assertEquals("com.zalvanex.rainbow", activity.GetPackagerName());
        // The answer has the form versionCode|versionName; a package that is not installed gives
        // "0|0".
        assertEquals("1|1.0.0", activity.GetVersionInfo("com.zalvanex.rainbow"));
        assertEquals("0|0", activity.GetVersionInfo(OTHER));
    }

    @Test
    public void galleryPathFollowsExternalStorage() {
        MainActivity activity = launch();
        // With storage mounted the path is the public Pictures directory; once removed it falls
        // back to the app's internal files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(),
            activity.GetGalleryPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(activity.getFilesDir().getPath(), activity.GetGalleryPath());
    }

    @Test
    public void refreshGalleryScansTheFile() {
        launch().RefreshGallery("/sdcard/Pictures/shot.png");
        // The media scanner shadow records each path it is asked to scan.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/Pictures/shot.png"));
    }

    @Test
    public void appAnsweringALinkIsFoundAndOpened() {
        MainActivity activity = launch();
        assertFalse(activity.isAppInstalled("other://home"));
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("other");
        installOther(activity, filter);
        assertTrue(activity.isAppInstalled("other://home"));

        // With checkActivities(true), starting an intent that nothing resolves throws, so the
        // start seen here proves the link really resolved to OTHER's activity.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.OpenAppClient("other://home");
        assertEquals(Uri.parse("other://home"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void openingALinkNothingAnswersIsLogged() {
        MainActivity activity = launch();
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.OpenAppClient("nobody://home");
        assertTrue(ShadowLog.getLogsForTag("Unity").stream()
            .anyMatch(item -> item.msg.startsWith("打开APP异常")));
    }

    @Test
    public void installedPackageIsFoundAndLaunched() {
        MainActivity activity = launch();
        // Before OTHER is installed, both the check and the launch fail, and no activity is
        // started.
        assertFalse(activity.CheckIsInstallByName(OTHER));
        assertFalse(activity.OpenClientAppByPackageName(OTHER));
        assertNull(shadowOf(activity).getNextStartedActivity());

        PackageInfo info = new PackageInfo();
        info.packageName = OTHER;
        // installPackage makes the name known; the MAIN/LAUNCHER filter gives the package a launch
        // activity, whose component must be the one started.
        packages(activity).installPackage(info);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName main = installOther(activity, launcher);

        assertTrue(activity.CheckIsInstallByName(OTHER));
        assertTrue(activity.OpenClientAppByPackageName(OTHER));
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }
}
