/*
 * Sends multipart uploads and GET or POST downloads through one lazily built OkHttp client, always
 * asynchronously, with results going to the caller's Callback. Uploads go doPostRequest, then the
 * four-argument getRequest, then getRequestBody, and ProgressHelper wraps the body so the listener
 * sees progress. Downloads go downloadAndSaveFile, which picks a query-string GET or a JSON POST,
 * then asks ProgressHelper for a client carrying the listener and the target path.
 * saveDownloadFile and the get helpers read a finished Response. cancelCallsWithTag walks the
 * shared client's dispatcher, so it only reaches calls made through that client.
 */
package com.daldetec.transferlibrary.utils;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.daldetec.basepluginlibrary.utils.LogUtils;
import com.daldetec.transferlibrary.helper.ProgressHelper;
import com.daldetec.transferlibrary.listener.ProgressListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

import okio.Buffer;

public class OKHttpUtils {

    /**
     * Shared by every request and by cancelCallsWithTag; it stays null until the first request
     * builds it, so cancelling before then does nothing.
     */
    private static OkHttpClient client;

    /**
     * Lazy creation under the class lock, so concurrent first calls still build a single client;
     * connect, read and write each time out after 30 seconds.
     */
    private static synchronized OkHttpClient getOkHttpClientInstance() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /**
     * Looks the type up by the file name's extension in the platform file name map; an unknown
     * extension, or none, falls back to application/octet-stream.
     */
    private static String getMimeType(String path) {
        String contentTypeFor = URLConnection.getFileNameMap().getContentTypeFor(path);
        return contentTypeFor == null ? "application/octet-stream" : contentTypeFor;
    }

    /**
     * Logs each request's url, method and body, times the exchange, then logs the response headers
     * and body text.
     */
    private static class LogcatInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Request requestCopy = request.newBuilder().build();
            // Writing the copied body into a separate Buffer lets it be logged as UTF-8 text while
            // the request itself still goes on to chain.proceed.
            Buffer buffer = new Buffer();
            if (requestCopy != null && requestCopy.body() != null) {
                requestCopy.body().writeTo(buffer);
                Log.i("OKHttp", requestCopy.url().toString() + "\nmethod:" + request.method() + "\nrequest: " + buffer.readUtf8());
            } else {
                Log.i("OKHttp", "request: a null copy");
            }
            long t1 = System.nanoTime();
            Response response = chain.proceed(chain.request());
            long t2 = System.nanoTime();
            Log.i("OKHttp", String.format(Locale.getDefault(), "Received response for %s in %.1fms%n%s",
                    response.request().url(), (t2 - t1) / 1e6d, response.headers()));

            MediaType mediaType = response.body().contentType();
            // string() reads and closes the body, so the response is rebuilt below with a new body
            // made from the same text and media type; returning it unchanged would hand on a
            // consumed body.
            String content = response.body().string();

            Log.d("ostd_aquado",content);
            return response.newBuilder()
                    .body(ResponseBody.create(mediaType, content))
                    .build();

        }
    }

    /**
     * Upload request: always a POST whose multipart body ProgressHelper wraps so the listener sees
     * upload progress.
     */
    private static Request getRequest(String url,
                                      HashMap<String, String> params, List<String> paths,
                                      ProgressListener listener) {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url)
                .post(ProgressHelper.addProgressRequestListener(getRequestBody(params, paths), listener));
        return requestBuilder.build();
    }

    /**
     * 下载请求
     */
    private static Request getRequest(String url, JSONObject params) {
        if (params != null && params.size() != 0) {
            try {
                Request.Builder requestBuilder = getRequestBuilder();
                HttpUrl httpUrl = HttpUrl.parse(url);
                HttpUrl.Builder httpUrlBuilder = httpUrl.newBuilder();
                for (String key : params.keySet()) {
                    String value = params.getString(key);
                    httpUrlBuilder.addQueryParameter(key, value);
                }

                requestBuilder.url(httpUrlBuilder.build());
                return requestBuilder.build();
            } catch (Exception e) {
                return null;
            }
        } else {
            Request.Builder requestBuilder = getRequestBuilder();
            // Without parameters the request is tagged with its url, which lets
            // cancelCallsWithTag(url) find it; the parameter branch above sets no tag.
            requestBuilder.url(url).tag(url);
            return requestBuilder.build();
        }
    }

    private static Request postRequest(String url, JSONObject params) {

        if (params != null && params.size() != 0) {
            Request.Builder requestBuilder = getRequestBuilder();
            // The parameters travel as the JSON text of params, with content type
            // application/json.
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), params.toString());
            requestBuilder.url(url).post(requestBody);
            return requestBuilder.build();
        } else {
            Request.Builder requestBuilder = getRequestBuilder();
            // No parameters: an empty body with no media type, tagged with the url as in the GET
            // case.
            requestBuilder.url(url).post(RequestBody.create((MediaType) null, "")).tag(url);
            return requestBuilder.build();
        }
    }
    private static Request.Builder getRequestBuilder() {
        Request.Builder requestBuilder = new Request.Builder();
        // Asks the server for identity encoding, so the body arrives uncompressed.
        requestBuilder.addHeader("Accept-Encoding", "identity");
        return requestBuilder;
    }

    private static RequestBody getRequestBody(HashMap<String, String> params,
                                              List<String> files) {

        // Text fields from params are added first, then one part per file path.
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bodyBuilder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }
        // files must not be null; an empty list gives a form with only the text fields, and every
        // file uses the same part name file with its own file name.
        for (int i = 0; i < files.size(); i++) {
            File tempFile = new File(files.get(i));
            LogUtils.d("上传文件路径参数："+tempFile.getAbsolutePath());
            // The file is opened when the body is written, not here, so a missing path fails
            // during the call rather than in this method.
            RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), tempFile);
            bodyBuilder.addFormDataPart("file", tempFile.getName(), fileBody);
        }
        return bodyBuilder.build();
    }


    /**
     * 发送post请求
     */
    public static void doPostRequest(String url,
                                     HashMap<String, String> params,
                                     List<String> paths,
                                     ProgressListener listener,
                                     Callback callback) {
        OkHttpClient client = getOkHttpClientInstance();
        // The call runs on the dispatcher's threads, and callback receives either the response or
        // the failure.
        Call call = client.newCall(getRequest(url, params, paths, listener));
        call.enqueue(callback);
    }

    /**
     * post或get请求,下载
     */
    public static void downloadAndSaveFile(String url,
                                            JSONObject params,
                                            String path,
                                            ProgressListener progressListener,
                                            Callback callback,
                                            String method) {
        Request request;
        // Only the exact string GET picks the query-string GET; any other value, including
        // lowercase get, sends a POST, and a null method throws.
        if(method.equals("GET")){
            request = getRequest(url,params);
        }else {
            request = postRequest(url,params);
        }
        // ProgressHelper supplies the client for this download from the shared client, the
        // listener and the target path.
        OkHttpClient client =  ProgressHelper.addProgressResponseListener(getOkHttpClientInstance(),progressListener,path);

        Call call = client.newCall(request);
        call.enqueue(callback);
    }


    /**
     * 保存文件
     */
    public static boolean saveDownloadFile(Response response,String name,String temporaryPath){
        // Writes to temporaryPath when it is non-empty and then renames that file to name;
        // otherwise writes straight to name. Any exception, or a failed rename, returns false, and
        // an exception removes the file written so far. A response that is null or not successful
        // gives no stream, so the first read fails.
        Log.e("返回值","saveDownloadFile--》savePath--》"+name);
        Log.e("返回值","saveDownloadFile--》temporaryPath--》"+temporaryPath);
        int len;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        try {
            InputStream is = OKHttpUtils.getInputStreamFromResponse(response);
            bis = new BufferedInputStream(is);
            if(temporaryPath==null || temporaryPath.equals("")){
                fos = new FileOutputStream(name);
            }else{
                  fos = new FileOutputStream(temporaryPath);
            }

            // Copies in 10 KiB chunks until read returns -1 at end of stream.
            byte[] buf = new byte[1024*10];

            while ((len = bis.read(buf))!=-1){
                fos.write(buf,0,len);
            }

            boolean renamed = true;
            if(temporaryPath!=null && !temporaryPath.equals("")){
                // With a temporary path, name receives the file only after the whole body has been
                // written.
                renamed = new File(temporaryPath).renameTo(new File(name));
            }

            fos.flush();
            fos.close();
            bis.close();
            return renamed;
        } catch (Exception e) {
            e.printStackTrace();
            if(fos != null){
                new File(temporaryPath==null || temporaryPath.equals("") ? name : temporaryPath).delete();
            }
            return false;
        } finally {
            // Closing again covers the exception path; closeQuietly ignores nulls and errors from
            // streams already closed.
            Util.closeQuietly(fos);
            Util.closeQuietly(bis);
        }
    }

    /**
     * Returns null for a null or non-2xx response; string() consumes the body, so a response can
     * be read this way only once.
     */
    public static String getString(Response response) throws IOException {
        if (response != null && response.isSuccessful()) {
            return response.body().string();
        }
        return null;
    }

    public static byte[] getBytesFromResponse(Response response)
            throws IOException {
        if (response != null && response.isSuccessful()) {
            ResponseBody responseBody;
            if ((responseBody = response.body()) != null) {
                return responseBody.bytes();
            }
        }
        return null;
    }

    /**
     * Returns null for a null, non-2xx or body-less response; the stream reads the body straight
     * from the response.
     */
    public static InputStream getInputStreamFromResponse(Response response)
            throws IOException {
        if (response != null && response.isSuccessful()) {
            ResponseBody responseBody;
            if ((responseBody = response.body()) != null) {
                return responseBody.byteStream();
            }
        }
        return null;
    }

    /**
     * 取消正在执行的网络请求。
     */
    public static void cancelCallsWithTag(Object tag) {
        if (tag == null || client == null){
            return;
        }
        // Checks both queued and running calls under the lock of the dispatcher's Class object, so
        // a matching call is cancelled whether or not it has started.
        synchronized (client.dispatcher().getClass()){
            for (Call call : client.dispatcher().queuedCalls()) {
                // Matching uses tag.equals, so passing a url string cancels the requests that were
                // tagged with that url.
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                }
            }
            for (Call call : client.dispatcher().runningCalls()) {
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                }
            }
        }
    }




}
