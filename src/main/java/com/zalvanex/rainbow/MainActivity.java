/*
 * Serves as the Unity player activity for an avatar-picking flow plus device helpers. TakePhoto
 * stores the compress choice and shows a dialog, checkAlbumPermission opens the picker or requests
 * a permission whose grant reopens it, and onActivityResult turns the picked image into a saved or
 * cropped JPEG whose path goes to Unity as LoadUserCustomizeHead. getURLData turns a VIEW intent's
 * link into JSON in mLaunchData, which getLaunchData hands over once. The remaining public methods
 * wrap the clipboard, package lookups, link launching and the gallery, and return plain strings or
 * booleans.
 */
package com.zalvanex.rainbow;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {

    /**
     * Set in onCreate to this activity; OpenClientAppByPackageName uses it to get the package
     * manager and start the launch intent, so it must not be called before onCreate.
     */
    private static Context mContext;
    private static final String TAG = "Unity";
    private ClipboardManager mClipboardMgr;

    /**
     * Each request code ties one startActivityForResult call to its branch in onActivityResult:
     * album results come back as PHOTOZOOM, crop results as PHOTORESULT, and camera results as
     * PHOTOGRAPH.
     */
    private static final int PHOTOGRAPH = 1;
    private static final int PHOTOZOOM = 2;
    private static final int PHOTORESULT = 3;
    /**
     * onRequestPermissionsResult matches this code, and only a grant under it reopens the album.
     */
    private static final int REQUEST_CODE_STORAGE = 100;
    /**
     * Written by TakePhoto before the dialog shows and read only when the album result arrives, so
     * the latest TakePhoto call decides between the compress and full-size paths.
     */
    private boolean isCompressPicture = true;

    /**
     * JSON of the last captured link; it is "" when no link has been read or once getLaunchData
     * has taken it.
     */
    private String mLaunchData = "";
    // The intent whose link was last read, so that resuming does not hand the same link over again.
    private Intent mReadIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The clipboard methods use this field without a null check, so they rely on onCreate
        // having run.
        mClipboardMgr = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        // Also called in onResume, which captures a link only from an intent not read before.
        getURLData();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A link already read from the same intent is not captured again after getLaunchData.
        getURLData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // 检测权限
    public boolean checkPermission(String permission) {
        // Before API 23, permissions are granted at install time, so there is nothing to check and
        // the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return this.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    // 动态请求权限
    public boolean requestPermission(String permission, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A false return means a request was only started; the user's answer arrives later in
            // onRequestPermissionsResult under the given requestCode, not as this return value.
            if (this.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[] { permission }, requestCode);
                return false;
            }
            return true;
        }
        return true;
    }

    // 获取相册权限
    void checkAlbumPermission() {
        // The permission depends on the API level: READ_MEDIA_IMAGES from 33,
        // WRITE_EXTERNAL_STORAGE from 23 to 32, and no runtime check below 23. When it is not yet
        // granted, the album opens later from onRequestPermissionsResult instead of here.
        Util.LogI("SdkVersion:" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                openAlbum(); // 打开相册
            } else {
                requestPermissions(new String[] { Manifest.permission.READ_MEDIA_IMAGES },
                    REQUEST_CODE_STORAGE
                ); // 申请权限
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (
                checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                openAlbum(); // 打开相册
            } else {
                requestPermissions(
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    REQUEST_CODE_STORAGE
                ); // 申请权限
            }
        } else {
            openAlbum(); // 打开相册
        }
    }

    // 选择照片数据来源
    public void TakePhoto(boolean isCompress) {
        // This is stored before the dialog so the value is already set when the album result is
        // handled; the dialog offers only the album or cancel.
        isCompressPicture = isCompress;
        AlertDialog alertDialog = new AlertDialog.Builder(this)
            .setTitle("Please choose an avatar")
            .setPositiveButton(
                "Photos",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkAlbumPermission();
                    }
                }
            )
            .setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
            )
            .create();
        alertDialog.show();
    }

    // 打开相册
    private void openAlbum() {
        // 调用系统图库
        Intent intent;
        // From API 33 the system photo picker is used; earlier versions use ACTION_PICK on
        // external images. Both return through PHOTOZOOM with the picked image's URI in the result
        // data.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES); // 单选
        } else {
            intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*"
            );
        }

        startActivityForResult(intent, PHOTOZOOM);
    }

    // 打开相机
    private void openCamera() {
        // 调用系统相机, 并指定照片的输出路径
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to a fixed file; the PHOTOGRAPH branch reads the same path back
        // without looking at the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Util.getCameraUriFile());
        startActivityForResult(intent, PHOTOGRAPH);
    }

    // 裁剪相册照片
    private void openPhotoCrop(Uri uri) {
        Util.LogI("openPhotoCrop");

        // Requests a square 1:1 crop scaled to 96x96. With return-data false, the image is written
        // to the file from getCropUriFile, and the PHOTORESULT branch reads it from that path, not
        // from the returned intent. The flags let the crop activity read the source URI and write
        // the output.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 96);
        intent.putExtra("outputY", 96);
        intent.putExtra("return-data", false);

        // 裁剪结果写入指定文件
        intent.putExtra(
            MediaStore.EXTRA_OUTPUT,
            Util.getCropUriFile()
        );

        intent.putExtra(
            "outputFormat",
            Bitmap.CompressFormat.JPEG.toString() // 输出格式
        );
        startActivityForResult(intent, PHOTORESULT);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        // grantResults is empty when the request is cancelled, so the log line checks its length
        // before reading the first entry.
        Util.LogI(
            "onRequestPermissionsResult:requestCode=>" +
            requestCode +
            ", grantResults[0]: " +
            (grantResults.length > 0 ? String.valueOf(grantResults[0]) : "none")
        );
        // requestCode用于变标记哪次请求的权限
        if (requestCode == REQUEST_CODE_STORAGE) {
            // 如果请求被取消，则返回结果为空数组
            // 如果请求成功，则结果为PackageManager.PERMISSION_GRANTED(整型参数0)
            if (
                grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                // A denial does nothing more; the album opens only after TakePhoto is called again
                // and the user grants.
                openAlbum();
            }
        }
    }

    @Override
    protected void onActivityResult(
        final int requestCode,
        final int resultCode,
        final Intent intent
    ) {
        Util.LogI("requestCode:" + requestCode +
        " resultCode :" + resultCode + " data:" + intent
        );
        super.onActivityResult(requestCode, resultCode, intent);
        // Returning here for RESULT_CANCELED means that backing out of the picker, camera or crop
        // sends nothing to Unity.
        if (resultCode == RESULT_CANCELED) return;
        if (requestCode == PHOTOGRAPH) {
            Util.LogI("onActivityResult:拍照");
            openPhotoCrop(Util.getCameraUriFile());
        } else if (requestCode == PHOTOZOOM) {
            Util.LogI("onActivityResult:读取相册缩放图片");
            final Uri uri = intent.getData();
            Util.LogI("uri :" + uri);
            // A fixed file in the app's own pictures directory, so each pick overwrites image.jpg;
            // this path is what Unity receives.
            final String localImagePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()+"/image.jpg";
            // There are three paths. With compression on API 30 and up, the image is reduced
            // toward 60x60, saved at quality 50 and its path sent. With compression below API 30,
            // it is reduced toward 300x300 and cropped, and the path comes from the PHOTORESULT
            // branch. Without compression, it is decoded in full and saved at quality 100.
            if (isCompressPicture) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // The returned URI is the MediaStore entry holding the reduced bitmap, which
                    // is reopened below. For example, a 4000x3000 source gets a sample size of 32
                    // and decodes to 125x93. A null URI means the decode or insert failed, and
                    // nothing is sent.
                    Uri newUri = Util.CompressBitMapUri(this, uri, Util.CropWidth, Util.CropHeight);
                    Util.LogI("newUri :" + newUri);
                    if (newUri == null) return;
                    try (InputStream in = getContentResolver().openInputStream(newUri)) {
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        // SaveBitmap returns false for a null bitmap, so only the path of a file
                        // that was actually written reaches Unity.
                        boolean result = Util.SaveBitmap(bitmap, localImagePath, 50);
                        if (result) {
                            Util.LogI("图片上传路径: " + localImagePath);
                            Util.UnitySendMessage("LoadUserCustomizeHead", localImagePath);
                        } else {
                            Util.LogI("源图片 另存为失败 " + newUri);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Util.LogI("源图片处理异常 :" + newUri);
                    }
                } else {
                    // Below API 30 the image is reduced toward 300x300 first, then cropped; a null
                    // URI means the source could not be opened or decoded, so no crop starts.
                    Uri newUri = Util.CompressBitMapUri(this, uri, Util.CompWidth, Util.CompHeight);
                    Util.LogI("newUri :" + newUri);
                    if (newUri != null) {
                        openPhotoCrop(newUri);
                    }
                }
            } else {
                // No sample size is set, so the full-resolution image is decoded into memory
                // before it is re-encoded.
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    boolean result = Util.SaveBitmap(bitmap, localImagePath, 100);
                    if (result) {
                        Util.LogI("图片上传路径: " + localImagePath);
                        Util.UnitySendMessage("LoadUserCustomizeHead", localImagePath);
                    } else {
                        Util.LogI("源图片 另存为失败 " + uri);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Util.LogI("源图片处理异常 :" + uri);
                }
            }
        } else if (requestCode == PHOTORESULT) {
            Util.LogI("onActivityResult:裁剪处理结果");
            // The crop output is the fixed temp_crop.jpg file URI, so getPath gives a file-system
            // path Unity can load directly.
            final Uri uri = Util.getCropUriFile();
            Util.LogI("uri :" + uri);
            try {
                String cropPicturePath = uri.getPath();
                Util.LogI("图片上传路径: " + cropPicturePath);
                Util.UnitySendMessage("LoadUserCustomizeHead", cropPicturePath);
            } catch (Exception e) {
                e.printStackTrace();
                Util.LogI("裁剪处理结果 :" + uri);
            }
        }
    }

    // 获取AndroidManifest.xml中<meta-data>
    public String GetMetaData(String metaName) {
        String metaData = "";
        try {
            PackageManager pm = this.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(
                this.getPackageName(),
                PackageManager.GET_META_DATA
            );
            // A thrown lookup failure, including a missing metaData bundle, leaves the result as
            // "". A key that is absent from an existing bundle makes Bundle.getString return null
            // instead.
            metaData = ai.metaData.getString(metaName);
        } catch (Exception e) {
            Util.LogE("GetMetaData " + e.getMessage());
        }
        return metaData;
    }

    // 复制到剪贴板
    public void ClipDataToClipboard(String text) {
        // Replaces whatever the current primary clip is; "text" is only the clip's label.
        ClipData clip = ClipData.newPlainText("text", text);
        mClipboardMgr.setPrimaryClip(clip);
    }

    // 从剪贴板获取内容
    public String GetTextFromClipboard() {
        String text = "";
        // 从剪贴板获取文本
        if (mClipboardMgr.hasPrimaryClip()) {
            ClipData clip = mClipboardMgr.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                // getText() is null for non-text clips such as URIs; those leave "".
                CharSequence clipText = clip.getItemAt(0).getText();
                if (clipText != null) text = clipText.toString();
            }
        }

        return text;
    }

    // 返回 versionCode|versionName
    public String GetVersionInfo(String packageName)
    {
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                // For example, a package with versionCode 42 and versionName 1.2.0 gives
                // "42|1.2.0". Any lookup failure, such as a package that is not installed, falls
                // through to "0|0".
                return packageInfo.versionCode + "|" + packageInfo.versionName;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return "0|0";
    }

    // 返回 packageName
    public String GetPackagerName()
    {
        return getPackageName();
    }

    // 获取URL参数
    private void getURLData() {
        Intent intent = getIntent();
        // Comparing by reference with mReadIntent skips an intent whose link was already captured.
        // Only ACTION_VIEW intents that carry data produce JSON.
        if (intent != null && intent != mReadIntent && Intent.ACTION_VIEW.equals(intent.getAction())) {
            mReadIntent = intent;
            Uri uri = intent.getData();
            if(uri != null) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("scheme", uri.getScheme());
                    jsonObject.put("host", uri.getHost());
                    jsonObject.put("port", uri.getPort());
                    jsonObject.put("path", uri.getPath());
                    jsonObject.put("authority", uri.getAuthority());
                    jsonObject.put("query", uri.getQuery());
                    mLaunchData = jsonObject.toString();
                    Util.LogI("mLaunchData: " + mLaunchData);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    // On a JSON error mLaunchData keeps its previous value.
                    Util.LogI("mLaunchData ERROR : " + e);
                }
            }
        }
    }

    /**
     * A read-once handoff: the link is cleared so a second call returns "" until getURLData reads
     * a new intent's link.
     */
    public String getLaunchData() {
        String data = mLaunchData;
        mLaunchData = "";
        return data;
    }

    // 获取相册路径
    public String GetGalleryPath()
    {
        File file;
        // 如果存在SD卡则使用公共图片目录
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // The public Pictures directory is used when external storage is mounted, and the
            // files directory of the current Unity activity otherwise. An empty child name leaves
            // the directory's own path, and the directory is not created here.
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "");
        }
        else
        {
            file = new File(UnityPlayer.currentActivity.getFilesDir(), "");
        }

        String path = file.getPath();
        Util.LogI("相册路径: " + path);
        return path;
    }

    // 刷新相册
    public void RefreshGallery(String filePath)
    {
        // Scanning is asynchronous and the method returns at once; the listener only logs, so the
        // caller gets no completion signal.
        MediaScannerConnection.scanFile(UnityPlayer.currentActivity,
            new String[] {filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                Util.LogI("RefreshGallery Finished scanning " + path);
            }
        });
    }

    // 判断scheme链接的APP是否安装
    public boolean isAppInstalled(String scheme) {
        Uri uri = Uri.parse(scheme);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The result is true when any activity resolves a VIEW intent for this URI, so it reports
        // whether something handles the scheme, not a specific package.
        ComponentName componentName = intent.resolveActivity(getPackageManager());
        Log.e(TAG, "isAppInstalled: scheme: " + scheme + ", intent: " + intent + ", componentName: " + componentName);
        return componentName != null;
    }

    // 打开第三方APP
    public void OpenAppClient(String schemeStr)
    {
        try
        {
            // Errors such as no activity handling the link, or an unparsable scheme, are caught
            // and only logged, so the caller cannot tell a failed launch from a successful one.
            Uri uri = Uri.parse(schemeStr);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
        catch (Exception e)
        {
            Util.LogE("打开APP异常:" + e.getMessage());
        }
    }

    // 判断手机是否安装对应包名的程序
    public boolean CheckIsInstallByName(String packageName)
    {
        PackageManager packageManager = getPackageManager();
        try {
            // getPackageInfo throws when the package is not installed; that lands in the catch and
            // gives false.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // 根据包名打开APP 成功返回true 否则返回false
    public boolean OpenClientAppByPackageName(String packageName)
    {
        // getLaunchIntentForPackage returns null for an installed package with no launcher
        // activity; that returns false.
        if (CheckIsInstallByName(packageName)) {
            // An installed package with no launcher activity yields null here, and false is
            // returned.
            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) return false;
            mContext.startActivity(intent);
            return true;
        }
        return false;
    }
}
