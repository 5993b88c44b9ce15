/*
 * Drives TransferPlugin as the page would, through HostedApp's send, call and awaitCallback
 * helpers, against a local MockWebServer that each test starts fresh and stops afterwards. The
 * upload and download tests check the storage-permission round trip, the multipart and GET/POST
 * request shapes, where downloaded files land under the public Downloads folder, and which message
 * comes back for each kind of bad input or failed request. The final test covers OKHttpUtils'
 * response helpers and cancelling a running download by its URL tag. Tests that skip the
 * permission prompt grant STORAGE before their first call.
 */
package com.daldetec.transferlibrary;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.daldetec.transferlibrary.utils.OKHttpUtils;
import com.veltenia.app.HostedApp;
import com.veltenia.app.MainActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Upload, download and OKHttpUtils, through the TransferPlugin that MainActivity attached. */
public class TransferPluginTest extends HostedApp {

    /**
     * Both permissions in this order, the same order that the first upload test expects in the
     * plugin's permission request.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private MainActivity activity;
    private MockWebServer server;
    private File downloads;

    @Before
    public void startAppAndServer() throws Exception {
        // start() taps "agree" on the privacy dialog, so the page and its plugins are attached
        // before any call is sent.
        activity = start();
        server = new MockWebServer();
        server.start();
        // Expected file paths are built relative to this folder, joined with the fileDir and file
        // name sent in each call.
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private JSONObject transfer(String method, String callback, JSONObject params) throws Exception {
        return call("TransferPlugin", method, callback, params);
    }

    /**
     * Writes the UTF-8 text into the app's cache folder and returns that file, so that uploads
     * have real paths to send.
     */
    private File file(String name, String content) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * Starts a server only to reserve a port, then shuts it down, so the URL points at a port
     * where nothing listens and connecting to it fails.
     */
    private String refusedUrl() throws Exception {
        MockWebServer closed = new MockWebServer();
        closed.start();
        String url = closed.url("/refused").toString();
        closed.shutdown();
        return url;
    }

    @Test
    public void uploadPostsFilesAndFieldsAsMultipartOncePermitted() throws Exception {
        // Only one response is queued, so a second request by the plugin would get no answer.
        server.enqueue(new MockResponse().setBody("上传成功"));
        JSONArray files = new JSONArray();
        files.add(file("a.txt", "first").getPath());
        files.add(file("b.jpg", "second").getPath());

        // send rather than call, because no callback arrives until the permission request below
        // has been answered.
        send("TransferPlugin", "upload", "onUpload", json("url", server.url("/upload").toString(), "params", json("userId", "7"), "datas", files));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(STORAGE, asked.requestedPermissions);
        shadowOf(app).grantPermissions(STORAGE);
        // Feeds the grant back to the activity, which lets the plugin go on with the upload it
        // held back.
        activity.onRequestPermissionsResult(asked.requestCode, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        JSONObject result = awaitCallback("onUpload");
        assertEquals(1, result.getIntValue("resultCode"));
        assertEquals("上传成功", result.getJSONObject("data").getString("dataStr"));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = request.getBody().readUtf8();
        // The field value sits after the part headers' blank line, so "\r\n\r\n7\r\n" shows the
        // userId part carries exactly 7.
        assertTrue(body.contains("name=\"userId\"") && body.contains("\r\n\r\n7\r\n"));
        assertTrue(body.contains("filename=\"a.txt\"") && body.contains("first"));
        assertTrue(body.contains("filename=\"b.jpg\"") && body.contains("second"));

        // Reads the private static client of OKHttpUtils by reflection to check the timeouts it
        // was built with.
        Field shared = OKHttpUtils.class.getDeclaredField("client");
        shared.setAccessible(true);
        OkHttpClient client = (OkHttpClient) shared.get(null);
        // Connect, read and write timeouts must each be 30000 ms, that is 30 seconds.
        assertEquals("30000 30000 30000", client.connectTimeoutMillis() + " " + client.readTimeoutMillis() + " " + client.writeTimeoutMillis());
    }

    @Test
    public void uploadFailures() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // Here datas is a JSON array written as a string, while the first test passed a JSONArray,
        // so both forms are exercised.
        String datas = "[\"" + file("a.txt", "x").getPath() + "\"]";
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals("上传失败", transfer("upload", "on500", json("url", server.url("/u").toString(), "datas", datas)).getString("resultMsg"));
        // The refused URL points to a port with no server, so this case fails while connecting,
        // not with an HTTP status.
        assertEquals("网络请求异常", transfer("upload", "onRefused", json("url", refusedUrl(), "datas", datas)).getString("resultMsg"));
        assertEquals("url错误", transfer("upload", "onBadUrl", json("url", "ftp://host/u", "datas", datas)).getString("resultMsg"));
        // With no datas key the plugin answers with a parameter error.
        assertEquals("参数错误", transfer("upload", "onNoFiles", json("url", server.url("/u").toString())).getString("resultMsg"));
    }

    @Test
    public void downloadSavesUnderIdAndVersionThenReadsItFromDisk() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        server.enqueue(new MockResponse().setBody("PDF-CONTENT"));
        // The file name is id followed by version and then suffix: "12" + "3" + ".pdf" gives
        // 123.pdf under docs.
        JSONObject params = json("url", server.url("/doc").toString(), "fileDir", "docs", "id", "12", "version", "3", "suffix", ".pdf");

        JSONObject result = transfer("download", "onDownload", params);
        // The progress dialog that the download showed; below it must be closed and read 100/100.
        Dialog progress = ShadowDialog.getLatestDialog();

        File saved = new File(downloads, "docs/123.pdf");
        assertEquals(saved.getPath(), result.getJSONObject("data").getString("filePath"));
        assertEquals("PDF-CONTENT", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertFalse(progress.isShowing());
        assertEquals("100/100", ((TextView) progress.findViewById(R.id.tv_progress)).getText().toString());
        assertEquals("GET", server.takeRequest().getMethod());

        // The same parameters again return the same path, and the request count stays at 1, so the
        // plugin reads the file already on disk instead of fetching it again.
        assertEquals(saved.getPath(), transfer("download", "onAgain", params).getJSONObject("data").getString("filePath"));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void downloadByPostWithParamsUnderAFileNameOrATimeStamp() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        server.enqueue(new MockResponse().setBody("report"));
        server.enqueue(new MockResponse().setBody("stamped"));

        JSONObject named = transfer("download", "onNamed", json("url", server.url("/r").toString(), "fileDir", "docs",
                "fileName", "report.txt", "method", "POST", "params", json("month", "5")));
        assertEquals(new File(downloads, "docs/report.txt").getPath(), named.getJSONObject("data").getString("filePath"));
        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        assertEquals("{\"month\":\"5\"}", post.getBody().readUtf8());

        String stamped = transfer("download", "onStamped", json("url", server.url("/s").toString(), "fileDir", "docs", "suffix", "txt"))
                .getJSONObject("data").getString("filePath");
        // Without fileName or id the name is thirteen digits, matching the test's timestamp
        // naming, and the suffix "txt" with no leading dot still yields a ".txt" file.
        assertTrue(stamped, stamped.matches(".*/docs/\\d{13}\\.txt"));
        assertEquals("stamped", new String(Files.readAllBytes(new File(stamped).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void twoDownloadsAtOnceKeepTheirFilesAndCloseTheirDialogs() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // The first response is held back 300 ms, so the second download finishes first. Each
        // download must still write its own file and close its own dialog.
        server.enqueue(new MockResponse().setBody("x").setHeadersDelay(300, TimeUnit.MILLISECONDS));
        server.enqueue(new MockResponse().setBody("x"));
        send("TransferPlugin", "download", "onFirst", json("url", server.url("/1").toString(), "fileDir", "docs", "fileName", "first.txt"));
        send("TransferPlugin", "download", "onSecond", json("url", server.url("/2").toString(), "fileDir", "docs", "fileName", "second.txt"));

        File first = new File(downloads, "docs/first.txt");
        // Up to 250 rounds of 20 ms, about five seconds, running the main looper each time so that
        // dialog dismissals posted there take effect.
        for (int i = 0; i < 250 && !(first.exists() && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(first.exists() && new File(downloads, "docs/second.txt").exists());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void downloadFailures() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        String url = server.url("/missing").toString();
        server.enqueue(new MockResponse().setResponseCode(404).setBody("no"));
        assertEquals("下载失败", transfer("download", "on404", json("url", url, "fileDir", "docs", "fileName", "m.txt")).getString("resultMsg"));
        assertEquals("请求出错！", transfer("download", "onRefused", json("url", refusedUrl(), "fileDir", "docs", "fileName", "r.txt")).getString("resultMsg"));
        assertEquals("url错误", transfer("download", "onBadUrl", json("url", "file:///etc/passwd", "fileDir", "docs")).getString("resultMsg"));
        assertEquals("fileDirName参数错误", transfer("download", "onNoDir", json("url", url)).getString("resultMsg"));
        // A fileDir that climbs out with ".." is refused just like a missing fileDir.
        assertEquals("fileDirName参数错误", transfer("download", "onDirOut", json("url", url, "fileDir", "../out")).getString("resultMsg"));
        assertEquals("参数错误", transfer("download", "onNameOut", json("url", url, "fileDir", "docs", "fileName", "../../out.txt")).getString("resultMsg"));
        // An empty fileName would make the target the folder itself, so it is refused as a
        // parameter error.
        assertEquals("参数错误", transfer("download", "onNameIsDir", json("url", url, "fileDir", "docs", "fileName", "")).getString("resultMsg"));
        // Only the 404 call reached this server. The refused call went to another port, and every
        // other case was rejected before any request was made.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void deniedPermissionIsReported() throws Exception {
        send("TransferPlugin", "download", "onDenied", json("url", server.url("/d").toString(), "fileDir", "docs"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Both permissions are denied, so the plugin must report it and make no request, as the
        // zero request count below shows.
        activity.onRequestPermissionsResult(asked.requestCode, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertEquals("未获取到权限", awaitCallback("onDenied").getString("resultMsg"));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void responseHelpersAndCancellingByTag() throws Exception {
        // A plain client is enough, since these helpers only read the response they are given.
        OkHttpClient client = new OkHttpClient();
        server.enqueue(new MockResponse().setBody("text"));
        server.enqueue(new MockResponse().setBody("bytes"));
        server.enqueue(new MockResponse().setBody("stream"));
        server.enqueue(new MockResponse().setResponseCode(503).setBody("down"));
        Request request = new Request.Builder().url(server.url("/h")).build();
        assertEquals("text", OKHttpUtils.getString(client.newCall(request).execute()));
        assertArrayEquals("bytes".getBytes(StandardCharsets.UTF_8), OKHttpUtils.getBytesFromResponse(client.newCall(request).execute()));
        // read() gives the first byte of the body "stream", which is 's'.
        assertEquals('s', OKHttpUtils.getInputStreamFromResponse(client.newCall(request).execute()).read());
        // For a 503 response each helper returns null. try-with-resources closes the response,
        // because none of the helpers consumed it.
        try (Response failed = client.newCall(request).execute()) {
            assertNull(OKHttpUtils.getString(failed));
            assertNull(OKHttpUtils.getBytesFromResponse(failed));
            assertNull(OKHttpUtils.getInputStreamFromResponse(failed));
        }

        shadowOf(app).grantPermissions(STORAGE);
        // NO_RESPONSE keeps the connection open without ever answering, so the download stays in
        // flight until it is cancelled.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        String url = server.url("/slow").toString();
        send("TransferPlugin", "download", "onCancelled", json("url", url, "fileDir", "docs", "fileName", "slow.txt"));
        // Blocks until the request has reached the server, so the cancel below hits a running call
        // rather than one that has not started.
        server.takeRequest();
        // Calls are tagged with their URL, so cancelling by the URL ends this download, and the
        // plugin reports a request error.
        OKHttpUtils.cancelCallsWithTag(url);
        assertEquals("请求出错！", awaitCallback("onCancelled").getString("resultMsg"));
    }
}
