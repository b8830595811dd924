/*
 * Static helpers shared by the activity: logging under the "Unity" tag, sending messages to the
 * GameManager object in Unity, image reduction and JPEG saving, and fixed temporary file URIs.
 * CompressBitMapUri decodes twice, first for bounds only and then with the sample size from
 * calculateInSampleSize, and stores the result in MediaStore. getCameraUriFile and getCropUriFile
 * both go through getPicturesDir, so each call may create that directory.
 */
package com.zalvanex.rainbow;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Util {
	public static final String TAG = "Unity";
	/**
	 * These are the reduction targets used before cropping below API 30; CropWidth and CropHeight
	 * are the targets for direct reduction from API 30.
	 */
	public static final int CompWidth = 300;
	public static final int CompHeight = 300;
	public static final int CropWidth = 60;
	public static final int CropHeight = 60;
	/**
	 * Every message goes to this Unity object; Func names the method to invoke and param is its
	 * single string argument.
	 */
	private static final String UnityObjName = "GameManager";

	// 调用Unity C#接口
	public static void UnitySendMessage(String Func, String param) {
        UnityPlayer.UnitySendMessage(UnityObjName, Func, param);
    }

    public static void LogI(String str) {
        Log.i(TAG, str);
    }

    public static void LogE(String str) {
        Log.e(TAG, str);
    }

    //將URI轉爲String
	private static String parseUri(Context context, Uri uri){
		LogI("parseUri :" + uri);
        String imagePath = "";
        String[] proj = {MediaStore.Images.Media.DATA};
        // The DATA column holds a file-system path. When the query returns no cursor, the URI's
        // own path is used instead.
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        if(cursor == null){
            imagePath = uri.getPath();
        }else{
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            imagePath = cursor.getString(columnIndex);
            cursor.close();
        }
        return imagePath;
    }
	/**
	 * 压缩Bitmap 返回一个uri
	 * @param uri 传入uri
	 * @param newWidth 新的宽度
	 * @param newHeight 新的高度
	 * @return 返回一个压缩成功的图片的URI
	 */
	public static Uri CompressBitMapUri(Context context, Uri uri, int newWidth, int newHeight){
		// 创建旧图的配置对象
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// 设置为true 只读图片边沿
		opts.inJustDecodeBounds = true;
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			opts.inSampleSize = calculateInSampleSize(opts, newWidth, newHeight);
			opts.inJustDecodeBounds = false;
			in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			// Inserts the reduced bitmap into the shared MediaStore, so every call adds a new
			// gallery entry. The insert returns null when the image could not be decoded or stored.
			String url = MediaStore.Images.Media.insertImage(context.getContentResolver() ,bitmap,null,null);
			return url == null ? null : Uri.parse(url);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 返回应该缩小的倍数
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;

		int scale = 1;

		// An image within the target in both dimensions keeps scale 1. For example, 1000x200
		// against 300x300 also stays at 1, because half the height (100) is already below 300.
		if (height > reqHeight || width > reqWidth) {
			int heightScale = height / 2;
			int widthScale = width /2;

			// Doubling stops before either dimension would fall below the target, so the decoded
			// image stays at least the requested size. For 4000x3000 against 300x300, halves of
			// 2000 and 1500 pass at scales 1, 2 and 4, then fail at 8, giving scale 8 and a
			// 500x375 decode.
			while (((heightScale / scale) >= reqHeight) && ((widthScale / scale) >= reqWidth)) {
				scale *= 2;
			}
		}
		return scale;
	}

	public static boolean SaveBitmap(Bitmap bitmap, String filePath, int quality) {
        // decodeStream gives null for a file that holds no image; that is a failed save.
        if (bitmap == null) return false;
        File file = new File(filePath);
        try { 
            // An existing file is kept by createNewFile, and the stream below truncates it, so
            // each save overwrites the earlier image. A missing parent directory shows up as
            // FileNotFoundException and gives false.
            file.createNewFile();
            FileOutputStream fos = new  FileOutputStream(file);
            LogI("SaveBitmap 创建文件");
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();

            fos.close();

            return true;
        } catch (FileNotFoundException e1) {
            LogI("SaveBitmap failed1");
            e1.printStackTrace();
        } catch (IOException e2) {
            LogI("SaveBitmap failed2");
            e2.printStackTrace();
        }
        return false;
    }

    public static String getPicturesDir() {
        String dir;
        // From API 30 the public Pictures directory is used; earlier versions use the external
        // storage root. The directory is created when missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(); // 获取相册路径
        }
        else {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath(); // 获取根目录
        }
        File file = new File(dir);
        if(!file.exists()) {
            file.mkdirs();
        }
        return dir;
    }

	// 返回照相存储文件的uri
	public static Uri getCameraUriFile() {
        String dir = getPicturesDir();
        // The same file name is used every time, so each new capture replaces the last one.
        return Uri.fromFile(new File(dir, "temp_camera.jpg"));
    }

    // 返回裁剪照相文件的uri
    public static Uri getCropUriFile() {
        String dir = getPicturesDir();
        return Uri.fromFile(new File(dir, "temp_crop.jpg"));
    }
}
