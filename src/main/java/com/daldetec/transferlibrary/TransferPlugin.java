/*
 * Gives page JavaScript an upload and a download entry point through the WebView bridge. Each
 * entry parses a JSON envelope and stores methodName and the inner params in fields, then checks
 * storage permissions. When permissions are missing it requests them, and
 * onRequestPermissionsResult resumes the same operation. Upload posts form params and files
 * through OKHttpUtils and answers through callBack. Download validates the URL and keeps every
 * path under the public Downloads folder, reuses an existing non-empty file, or shows a progress
 * dialog and downloads. Outcomes pass through a main-looper Handler that closes the dialog.
 * Results go out under whichever methodName is stored when they arrive.
 */
package com.daldetec.transferlibrary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.daldetec.basepluginlibrary.BasePlugin;
import com.daldetec.basepluginlibrary.PermissionsResultListener;
import com.daldetec.basepluginlibrary.utils.LogUtils;
import com.daldetec.basepluginlibrary.utils.PermissionUtils;
import com.daldetec.transferlibrary.listener.ProgressListener;
import com.daldetec.transferlibrary.utils.OKHttpUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Response;

/**
 * JS传输文件插件
 */
public class TransferPlugin extends BasePlugin implements PermissionsResultListener {

    /**
     * The activity hosts the progress dialog and permission requests, and the WebView receives
     * every callBack result.
     */
    private Activity mActivity;
    private WebView mWebView;

    //上传文件
    private static final int UPLOAD_FILE_PERMISSION_REQUEST_CODE = 130;
    //下载文件
    private static final int DOWNLOAD_FILE_PERMISSION_REQUEST_CODE = 131;

    /**
     * Both read and write storage must be granted; one denial makes the whole operation report a
     * permission failure.
     */
    private static final String[] PERMISSIONS = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private String methodName;                  //插件方法名，当方法执行完毕返回执行结果时使用
    private String upLoadParams;                //上传文件时需要提供的参数
    private String downLoadParams;              //下载文件时需要提供的参数
    private HashMap<String,Object> resultMap = new HashMap<>();      //result组装时的map

    private PermissionUtils permissionUtils;    //权限管理工具类

    /**
     * Only keeps the two references; no work starts until JavaScript calls upload or download.
     */
    public TransferPlugin(Activity activity, WebView webView) {
        mActivity = activity;
        mWebView = webView;
    }

    /**
     * 上传文件
     */
    @JavascriptInterface
    public void upload(String params){
        //解析参数
        JSONObject jsonObject = JSON.parseObject(params);
        methodName = jsonObject.getString("methodName");            //方法名
        upLoadParams = jsonObject.getString("params");              //参数

        // Stored in a field because onRequestPermissionsResult later needs the same instance to
        // check grantResults.
        permissionUtils = new PermissionUtils(mActivity);
        if(permissionUtils.isLackPermissions(PERMISSIONS)){
            permissionUtils.requestPermissions(UPLOAD_FILE_PERMISSION_REQUEST_CODE);
        }else{
            startUpload();
        }
    }

    /**
     * 下载文件
     * @param params JS传入的参数
     */
    @JavascriptInterface
    public void download(String params) {
        //解析参数
        JSONObject jsonObject = JSON.parseObject(params);
        methodName = jsonObject.getString("methodName");                //方法名
        downLoadParams = jsonObject.getString("params");                //参数

        permissionUtils = new PermissionUtils(mActivity);
        if(permissionUtils.isLackPermissions(PERMISSIONS)){
            permissionUtils.requestPermissions(DOWNLOAD_FILE_PERMISSION_REQUEST_CODE);
        }else{
            startDownload();
        }
    }

    /**
     * 执行上传文件
     */
    private void startUpload() {
        LogUtils.d("开始上传文件\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026");
        // upLoadParams is the inner params string saved by upload, so this is a second parse at a
        // deeper level.
        JSONObject jsonObject = JSON.parseObject(upLoadParams);
        String url = jsonObject.getString("url");                   //请求的url
        // A null or empty URL is answered at once with resultCode 0 and nothing is sent.
        if(url == null || url.equals("")){
            callBack(mWebView,methodName,resultCallBack(0,"url错误",null));
            return;
        }
        if(url != null && !url.startsWith("http://") && !url.startsWith("https://") || HttpUrl.parse(url) == null){
            callBack(mWebView,methodName,resultCallBack(0,"url错误",null));
            return;
        }
        JSONObject jsonParams = null;
        if(jsonObject.containsKey("params")){
            jsonParams = jsonObject.getJSONObject("params");         //参数
        }
        HashMap<String, String> params = null;
        if(jsonParams != null){
            // Round-tripping through a JSON string turns the nested object into a String-to-String
            // map for the form fields; params stays null when the key is absent.
            params = JSONObject.parseObject(jsonParams.toJSONString(), new TypeReference<HashMap<String, String>>() {});
        }
        String datas = jsonObject.getString("datas");               //所有要上传的文件数据组

        //去掉首尾括号和引号，按逗号拆分出文件路径
        String[] filePaths = null;
        if(datas != null && !datas.equals("")){
            // datas is expected to be a JSON array written as text; for ["/a.jpg","/b.jpg"] the
            // outer brackets are cut, quotes removed and the rest split on commas, giving /a.jpg
            // and /b.jpg, so a path containing a comma would be split in two.
            filePaths = datas.substring(1,datas.length()-1).replaceAll("\"","").split(",");
        }
        if(filePaths != null && !filePaths.equals("")){
            // The upload listener only logs, so the page gets no progress for uploads, only the
            // final result.
            OKHttpUtils.doPostRequest(url, params, Arrays.asList(filePaths), uploadProgressListener, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogUtils.d("上传请求失败："+e.getMessage());
                    callBack(mWebView,methodName,resultCallBack(0,"网络请求异常",null));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // This logs the body object; the text itself is read once below, since an
                    // OkHttp body can be consumed only once.
                    LogUtils.d("上传请求成功:"+response.code()+"，内容："+response.body());
                    JSONObject resultData = new JSONObject();
                    String content = response.body() != null ? response.body().string() : "";
                    // Only status 200 counts as success, and only then is the server's text
                    // returned to the page as data.dataStr; any other code, including other 2xx
                    // codes, reports failure without data.
                    if(response.code() == 200){
                        resultData.put("dataStr",content);
                        callBack(mWebView,methodName,resultCallBack(1,"上传成功",resultData));
                    }else{
                        resultData.put("dataStr",content);
                        callBack(mWebView,methodName,resultCallBack(0,"上传失败",null));
                    }
                }
            });
        }else {
            callBack(mWebView,methodName,resultCallBack(0,"参数错误",null));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes other than the upload and download ones are ignored, so no callback is
        // sent for them.
        if(requestCode == UPLOAD_FILE_PERMISSION_REQUEST_CODE){        //上传文件
            if(permissionUtils.hasAllPermissionsGranted(grantResults)){
                startUpload();
            }else{
                //权限被拒绝,返回信息
                callBack(mWebView,methodName,resultCallBack(0,"未获取到权限",null));
            }
        }else if(requestCode == DOWNLOAD_FILE_PERMISSION_REQUEST_CODE){     //下载文件
            if(permissionUtils.hasAllPermissionsGranted(grantResults)){
                startDownload();
            }else{
                //权限被拒绝,返回信息
                callBack(mWebView,methodName,resultCallBack(0,"未获取到权限",null));
            }
        }
    }

    /**
     * Message codes the Handler switches on: finished, failed, and progress changed.
     */
    private static final int DOWNLOAD_OK = 1;
    private static final int DOWNLOAD_FAIL = 2;
    private static final int UPDATE_PROGRESS = 3;
    /**
     * Written by the download listener on the network thread and read on the main thread when the
     * progress text is refreshed.
     */
    private int mCurrentProgress;
    private TextView mTvProgress;

    private Dialog mDownloadingDialog;

    /**
     * OkHttp callbacks run off the main thread, so dismissing the dialog, updating text and
     * calling back all happen through this main-looper Handler.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case DOWNLOAD_OK:
                    if (mDownloadingDialog != null) {
                        mDownloadingDialog.dismiss();
                    }
                    // Cast without a check: DOWNLOAD_OK messages must carry the saved file path as
                    // obj.
                    String absolutePath = (String) msg.obj;
                    LogUtils.d("返回值","下载成功----》"+absolutePath);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("filePath",absolutePath);
                    jsonObject.put("fileName",new File(absolutePath).getName());
                    jsonObject.put("pathType",0);        //下载文件的pathType为0
                    callBack(mWebView,methodName,resultCallBack(1,"下载成功",jsonObject));
                    break;
                case DOWNLOAD_FAIL:
                    if (mDownloadingDialog != null) {
                        mDownloadingDialog.dismiss();
                    }
                    String errMsg = (String) msg.obj;
                    callBack(mWebView,methodName,resultCallBack(0,errMsg,null));
                    break;
                case UPDATE_PROGRESS:
                    if (mTvProgress != null) {
                        // The text shows the field's value when the message is handled, not when
                        // it was posted, so several quick updates may show only the latest
                        // percentage.
                        mTvProgress.setText(String.format("%d/100", mCurrentProgress));
                    }
                    break;
            }
        }
    };

    /**
     * 执行下载，返回下载完成的文件路径
     */
    private void startDownload() {
        // downLoadParams holds the inner params string stored by download.
        JSONObject jsonObject = JSON.parseObject(downLoadParams);
        String url = jsonObject.getString("url");                   //请求的url

        if(url == null || url.equals("")){
            callBack(mWebView,methodName,resultCallBack(0,"url错误",null));
            return;
        }
        if(url != null && !url.startsWith("http://") && !url.startsWith("https://") || HttpUrl.parse(url) == null){
            callBack(mWebView,methodName,resultCallBack(0,"url错误",null));
            return;
        }
        String suffix = jsonObject.getString("suffix");             //保存文件的后缀名
        String fileSuffix = "";
        if(suffix != null && !suffix.equals("")){
            // Keeps only the part after the last dot, so ".mp4" and "mp4" both give "mp4"
            // (lastIndexOf returns -1 when there is no dot), and "a.tar.gz" gives "gz".
            fileSuffix = suffix.substring(suffix.lastIndexOf(".")+1);
        }
        String fileDir = jsonObject.getString("fileDir");           //保存文件的目录名
        if(fileDir == null || fileDir.equals("")){
            callBack(mWebView,methodName,resultCallBack(0,"fileDirName参数错误",null));
            return;
        }
        JSONObject jsonParams = jsonObject.getJSONObject("params"); //请求url附带的参数
        String version = jsonObject.getString("version");           //保存文件的名字前缀（文件版本号）
        String fileId = jsonObject.getString("id");                 //保存文件的名字前缀(文件id)
        String method = jsonObject.getString("method");             //请求的方式，默认为get请求

        // Only the exact string "POST" selects POST; "post" or any other value becomes GET.
        if(method == null || !"POST".equals(method)){
            method = "GET";
        }

        //创建文件的父目录
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // fileDir is concatenated as given, so a value such as "../Pictures" would leave
        // Downloads; the check below canonicalizes and rejects that.
        File rootFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                + File.separator + fileDir);
        if(!isWithinDir(downloadDir, rootFile)){
            callBack(mWebView,methodName,resultCallBack(0,"fileDirName参数错误",null));
            return;
        }
        if(!rootFile.exists()){
            // mkdir creates only the last level, so a nested fileDir whose parent is missing is
            // not created here.
            rootFile.mkdir();
        }

        boolean download = true;
        //查找本地是否有对应的文件，如果有就使用本地文件，没有才重新下载
        String filePrefix = "";
        String savePath;                                            //每次下载各自的保存路径
        // Both id and version must be non-empty to build a stable name; e.g. id "12" with version
        // "3" and suffix "pdf" gives "123.pdf", which lets a later call find the cached copy.
        if(fileId != null && !fileId.equals("") && version != null && !version.equals("")){
            filePrefix = fileId+version;
        }
        if(filePrefix.equals("")){
            String fileName;
            if(jsonObject.containsKey("fileName")){
                fileName = jsonObject.getString("fileName");
            }else{
                // Without a stable name and without fileName, a millisecond timestamp names the
                // file, so such downloads are never reused from cache.
                fileName = System.currentTimeMillis()+"." + fileSuffix;
            }
            savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+ File.separator + fileDir + File.separator + fileName;
        }else{
            String fileName = filePrefix + "." + fileSuffix;
            savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+ File.separator + fileDir + File.separator + fileName;
        }
        File file = new File(savePath);
        // The target must lie strictly inside rootFile: a fileName like ".." resolves outside it,
        // and "" or "." resolves to rootFile itself, which the second test rejects.
        if(!isWithinDir(rootFile, file) || isWithinDir(file, rootFile)){
            callBack(mWebView,methodName,resultCallBack(0,"参数错误",null));
            return;
        }
        //判断文件是否存在，文件长度必须大于0
        if(file.exists() && file.length() != 0){
            download = false;
            handler.obtainMessage(DOWNLOAD_OK,savePath).sendToTarget();
        }
        if(download){   //需要下载文件
            //下载时使用的临时文件路径
            String temporaryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + fileDir + File.separator + System.currentTimeMillis() +"."+fileSuffix;
            if(!isWithinDir(rootFile, new File(temporaryPath))){
                callBack(mWebView,methodName,resultCallBack(0,"参数错误",null));
                return;
            }
            //js调用在JavaBridge线程，进度框须在主线程创建
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initProgress(mActivity);
                }
            });
            // The chosen method is passed as the last argument, and jsonParams may be null when
            // the page sent no params.
            OKHttpUtils.downloadAndSaveFile(url, jsonParams, savePath, downloadProgressListener, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogUtils.d("下载请求出错：" + e.toString());
                    handler.obtainMessage(DOWNLOAD_FAIL,"请求出错！").sendToTarget();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    LogUtils.d("下载请求成功："+response.code()+",内容："+response.toString());
                    // Only status 200 leads to saving; every other code is reported as a failure.
                    if (response.code() == 200) {
                        //将下载到的包转成文件
                        if(OKHttpUtils.saveDownloadFile(response,savePath,temporaryPath)){
                            LogUtils.d("下载请求成功，文件保存成功\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026");
                            handler.obtainMessage(DOWNLOAD_OK,savePath).sendToTarget();
                        }else{
                            LogUtils.d("下载请求成功，文件保存失败\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026");
                            handler.obtainMessage(DOWNLOAD_FAIL,"保存文件失败").sendToTarget();
                        }
                    } else {
                        handler.obtainMessage(DOWNLOAD_FAIL,"下载失败").sendToTarget();
                    }
                }
            },method);
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
     * test.
     */
    private static boolean isWithinDir(File baseDir, File target) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // Appending the separator stops sibling names from matching: base "/Download/a" does
            // not contain "/Download/ab", but it does contain "/Download/a/x".
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            // A path that cannot be canonicalized counts as outside, so every caller rejects the
            // request.
            return false;
        }
    }

    private final ProgressListener uploadProgressListener = new ProgressListener() {
        @Override
        public void onProgress(long length, long size, boolean completed) {
            LogUtils.e("上传文件大小："+length+",文件总大小："+size);
        }
    };

    private final ProgressListener downloadProgressListener = new ProgressListener() {
        @Override
        public void onProgress(long length, long size, boolean completed) {
            LogUtils.d("下载文件大小"+length+",文件总大小："+size);
            // A total size of 0 is reported as failure before the division below, which would
            // otherwise throw ArithmeticException.
            if(size == 0){
                handler.obtainMessage(DOWNLOAD_FAIL).sendToTarget();
                return;
            }
            // Multiplying in long before dividing keeps the precision: 512 of 2048 bytes gives
            // 51200 / 2048 = 25.
            mCurrentProgress = (int) (length * 100 / size);
            LogUtils.d("下载进度："+ mCurrentProgress);
            handler.obtainMessage(UPDATE_PROGRESS).sendToTarget();
        }
    };

    /**
     * 初始化下载进度
     */
    private void initProgress(Context context) {
        //上一个下载的进度框由新的替换，否则再无人关闭它
        if (mDownloadingDialog != null) {
            mDownloadingDialog.dismiss();
        }
        // Inflates the layout, starts a constant-speed rotation on the download image, and opens a
        // dialog that the user cannot cancel, so only the Handler closes it.
        View progressView = LayoutInflater.from(context).inflate(R.layout.downloading_layout, null);
        Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.util_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        ImageView imgDownload = progressView.findViewById(R.id.img_download);
        imgDownload.setAnimation(operatingAnim);
        mDownloadingDialog = new AlertDialog.Builder(context).setTitle("").setView(progressView).create();
        // The transparent window background leaves only the inflated layout visible instead of the
        // default dialog frame.
        mDownloadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mDownloadingDialog.setCancelable(false);
        mDownloadingDialog.setCanceledOnTouchOutside(false);
        mTvProgress = progressView.findViewById(R.id.tv_progress);
        // Shows the progress value already stored before any update message arrives.
        mTvProgress.setText(String.format("%d/100", mCurrentProgress));
        mDownloadingDialog.show();
    }

    /**
     * 返回结果给结果给js，统一封装
     * @param resultCode    结果码
     * @param resultMsg     信息
     * @param data          数据
     * @return              封装过的数据
     */
    private JSONObject resultCallBack(int resultCode,String resultMsg,JSONObject data){
        // Every reply has resultCode (1 success, 0 failure) and resultMsg; the data key is present
        // only when a data object is supplied.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("resultCode",resultCode);
        jsonObject.put("resultMsg",resultMsg);
        if(data != null){
            jsonObject.put("data",data);
        }
        return jsonObject;
    }
}
