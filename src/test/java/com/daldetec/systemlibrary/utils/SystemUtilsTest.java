/*
 * Covers AudioConverterUtils and the two file-path helpers under Robolectric. The MP3 test writes
 * a short WAV file by hand, converts it and checks the output header. The path test registers
 * PathProvider under several authorities and two document-provider entries. It then runs
 * FilePathUtils and ImagePathUtils over the same URIs and expects identical answers, since
 * PathProvider encodes the queried URI and selection in each returned path.
 */
package com.daldetec.systemlibrary.utils;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BiFunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MP3 conversion and the real path of a picked file. */
@RunWith(RobolectricTestRunner.class)
public class SystemUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordingBecomesMp3() throws Exception {
        File wav = folder.newFile("voice.wav");
        int samples = 8000;
        // Writes a one-second 8 kHz mono 16-bit PCM WAV; reverseBytes turns DataOutputStream's
        // big-endian writes into the little-endian order WAV uses.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(wav))) {
            out.writeBytes("RIFF");
            // The RIFF size is the 36 header bytes after this field plus the data: 36 + 8000 × 2 =
            // 16036.
            out.writeInt(Integer.reverseBytes(36 + samples * 2));
            out.writeBytes("WAVEfmt ");
            // The fmt chunk has size 16, format 1 (PCM), 1 channel, 8000 samples per second, a
            // byte rate of 8000 × 1 × 2 = 16000, block align 2 and 16 bits per sample.
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeInt(Integer.reverseBytes(16000));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples * 2));
            for (int i = 0; i < samples; i++) {
                // A 440 Hz sine with a peak of 8000, well inside the 16-bit range.
                out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000))));
            }
        }
        String target = new File(folder.getRoot(), "voice.mp3").getPath();

        assertEquals(target, AudioConverterUtils.changeToMp3(wav.getPath(), target));
        byte[] mp3 = Files.readAllBytes(new File(target).toPath());
        // The output must start with an ID3 tag or with the 0xFF byte that opens an MPEG frame
        // sync.
        assertTrue(new String(mp3, 0, 3, "ISO-8859-1").equals("ID3") || (mp3[0] & 0xff) == 0xff);

        // A missing input file gives an empty string instead of the target path.
        assertEquals("", AudioConverterUtils.changeToMp3(new File(folder.getRoot(), "none.wav").getPath(), folder.getRoot() + "/none.mp3"));
    }

    /** A provider whose rows tell which URI and selection were asked for; "empty" has no row, "nodata" no data column. */
    public static class PathProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The only column is the image data column, or _id when the path ends in "nodata", so
            // a lookup by data column finds nothing there.
            MatrixCursor cursor = new MatrixCursor(new String[]{uri.getPath().endsWith("nodata") ? "_id" : MediaStore.Images.Media.DATA});
            if (!uri.getPath().endsWith("empty")) {
                cursor.addRow(new Object[]{"/storage/" + uri.getAuthority() + uri.getPath() + "?" + selection});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickedFilePathFromEachKindOfUri() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String authority : new String[]{"media", "downloads", "picker"}) {
            // One provider class serves all three authorities.
            Robolectric.setupContentProvider(PathProvider.class, authority);
        }
        for (String documents : new String[]{"com.android.providers.media.documents", "com.android.providers.downloads.documents"}) {
            ResolveInfo info = new ResolveInfo();
            info.providerInfo = new ProviderInfo();
            info.providerInfo.authority = documents;
            // Registering the two documents authorities for PROVIDER_INTERFACE lets
            // DocumentsContract treat their URIs as document URIs.
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
        }
        Uri media = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:42");
        String downloads = "com.android.providers.downloads.documents";
        Uri download = DocumentsContract.buildDocumentUri(downloads, "15");

        for (BiFunction<Activity, Intent, String> path : java.util.Arrays.<BiFunction<Activity, Intent, String>>asList(
                FilePathUtils::handleImageOnKitKat, ImagePathUtils::handleImageOnKitKat)) {
            // Document id image:42 must become a query on the media store images table with
            // selection _id=42.
            assertEquals("/storage/media/external/images/media?_id=42", path.apply(activity, new Intent().setData(media)));
            // A plain numeric download id is looked up as public_downloads/15 without a selection.
            assertEquals("/storage/downloads/public_downloads/15?null", path.apply(activity, new Intent().setData(download)));
            assertEquals("/storage/picker/photo/7?null", path.apply(activity, new Intent().setData(Uri.parse("content://picker/photo/7"))));
            // A file URI gives back its path with no query.
            assertEquals("/sdcard/DCIM/a.jpg", path.apply(activity, new Intent().setData(Uri.parse("file:///sdcard/DCIM/a.jpg"))));
            // No row, or no data column, gives null.
            assertNull(path.apply(activity, new Intent().setData(Uri.parse("content://picker/empty"))));
            assertNull(path.apply(activity, new Intent().setData(Uri.parse("content://picker/nodata"))));
            // Newer Downloads ids: a raw path, or a media store id.
            assertEquals("/sdcard/Download/a.pdf", path.apply(activity, new Intent().setData(DocumentsContract.buildDocumentUri(downloads, "raw:/sdcard/Download/a.pdf"))));
            assertEquals("/storage/media/external/file/16?null", path.apply(activity, new Intent().setData(DocumentsContract.buildDocumentUri(downloads, "msf:16"))));
        }
        Intent picked = new Intent().setData(Uri.parse("content://picker/photo/8"));
        // The pre-KitKat helpers query the URI exactly as given.
        assertEquals("/storage/picker/photo/8?null", FilePathUtils.handleImageBeforeKitKat(activity, picked));
        assertEquals("/storage/picker/photo/8?null", ImagePathUtils.handleImageBeforeKitKat(activity, picked));
    }
}
