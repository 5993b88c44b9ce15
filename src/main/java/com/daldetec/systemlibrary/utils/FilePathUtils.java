/*
 * Turns the Uri carried by a picker result Intent into a filesystem path. handleImageOnKitKat
 * first checks whether the Uri is a DocumentsContract Uri and dispatches on its authority, and
 * otherwise falls back on the content or file scheme. handleImageBeforeKitKat queries the Uri
 * directly. Every lookup that needs the resolver goes through getFilePath, which reads the _data
 * column of the first matching row. A null result means no branch matched or the query found no
 * path.
 */
package com.daldetec.systemlibrary.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class FilePathUtils {

    public static String handleImageOnKitKat(Activity activity,Intent data){
        String imagePath = null;
        Uri uri = data.getData();
        if (DocumentsContract.isDocumentUri(activity, uri)) {
            //document类型的uri，通过document id处理
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                //内容类型
                String id = docId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getFilePath(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())){
                //下载类型：新版本的id可能是"raw:"加文件路径，或"msf:"加媒体库的id
                if (docId.startsWith("raw:")) {
                    // Dropping the four-character prefix leaves the path itself, e.g.
                    // "raw:/sdcard/Download/a.jpg" gives "/sdcard/Download/a.jpg".
                    imagePath = docId.substring(4);
                } else if (docId.startsWith("msf:")) {
                    // "msf:57" becomes id 57 appended to the external Files collection Uri, and
                    // the query needs no selection because the id is already in the Uri.
                    imagePath = getFilePath(activity, ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), Long.valueOf(docId.substring(4))), null);
                } else {
                    // Any other downloads id is parsed as a plain number; a non-numeric id makes
                    // Long.valueOf throw NumberFormatException.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    imagePath = getFilePath(activity, contentUri, null);
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {//普通的图片获取路径的方式
            imagePath = getFilePath(activity, uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {//是file类型时直接获取路径
            imagePath = uri.getPath();
        }
        return imagePath;
    }

    public static String handleImageBeforeKitKat(Activity activity, Intent data){
        Uri uri = data.getData();
        String imagePath = getFilePath(activity, uri, null);
        return imagePath;
    }

    /**
     * getColumnIndex may return -1 when the column is absent, and that case is checked explicitly
     * below.
     */
    @SuppressLint("Range")
    private static String getFilePath(Activity activity, Uri externalContentUri, String selection) {
        String filePath = null;
        Cursor cursor = activity.getContentResolver().query(externalContentUri, null, selection, null, null);
        if(cursor != null){
            int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // A missing _data column or an empty result leaves filePath null; only the first row
            // is read even when the selection matches more than one.
            if(dataIndex >= 0 && cursor.moveToFirst()){
                filePath = cursor.getString(dataIndex);
            }
            // The cursor is closed on both the found and not-found paths once the query returned
            // one.
            cursor.close();
        }
        return filePath;
    }
}
