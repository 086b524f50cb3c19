package com.cydevia.lagudmasiv;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers it with the
 * media store and makes it the default sound of that type. RINGTONE_TYPE is a RingtoneManager type:
 * 1 ringtone, 2 notification, 4 alarm. The outcome is reported by a local RINGTONE_SET or ERROR
 * broadcast.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.cydevia.lagudmasiv.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.cydevia.lagudmasiv.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.cydevia.lagudmasiv.SetRingtoneService.RINGTONE_TYPE";
    /** Uri extra of RINGTONE_SET: the media store entry now used as the default sound. */
    public static final String RINGTONE_URI = "com.cydevia.lagudmasiv.SetRingtoneService.RINGTONE_URI";

    public static final String RINGTONE_SET = "com.cydevia.lagudmasiv.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.cydevia.lagudmasiv.SetRingtoneService.ERROR";
    public static final String ERROR_MESSAGE = "com.cydevia.lagudmasiv.extra.ERROR_MESSAGE";

    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

    private static final int MAX_REDIRECTS = 5;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        final String directory;
        final int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                typeNameId = R.string.alarm_sound;
                break;
            default:
                broadcastError(getString(R.string.error_invalid_parameters), type);
                return;
        }
        final String typeName = getString(typeNameId);

        if (item == null || item.type == null || item.url == null || item.url.trim().length() == 0) {
            broadcastError(getString(R.string.error_could_not_get_selected_item), type);
        } else if (item.type.isLiveStream()) {
            broadcastError(getString(R.string.unable_to_set_live_stream, typeName), type);
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            broadcastError(getString(R.string.unable_to_set_no_external_storage, typeName), type);
        } else {
            try {
                Uri uri = setSound(item, folder, type, Environment.getExternalStoragePublicDirectory(directory));
                Intent bc = new Intent(RINGTONE_SET);
                bc.addCategory(Intent.CATEGORY_DEFAULT);
                bc.putExtra(AUDIO_ITEM, item);
                bc.putExtra(RINGTONE_TYPE, type);
                bc.putExtra(RINGTONE_URI, uri);
                LocalBroadcastManager.getInstance(this).sendBroadcast(bc);
            } catch (IOException | RuntimeException e) {
                // SecurityException (no WRITE_SETTINGS) and media store failures end up here too.
                e.printStackTrace();
                String detail = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                broadcastError(getString(R.string.unable_to_set_sound, typeName, detail), type);
            }
        }
    }

    /**
     * Copies the track to directory, replacing a file of the same name and its media store entry,
     * and returns the new entry's uri after making it the default sound. From Android 10 the media
     * store creates the file (it refuses a given _data path) and the track is written through it.
     */
    private Uri setSound(final AudioItem item, final String folder, final int type, final File directory) throws IOException {
        final boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (!scoped && !directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }

        HttpURLConnection connection = null;
        InputStream in = null;
        File file = null;
        Uri uri = null;
        boolean copied = false;
        try {
            String fileName;
            String mimeType = null;
            switch (item.type) {
                case ASSET: {
                    String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
                    in = getAssets().open(assetPath);
                    fileName = new File(assetPath).getName();
                    break;
                }
                case FILE: {
                    Uri source = Uri.parse(item.url);
                    File sourceFile = new File("file".equals(source.getScheme()) ? source.getPath() : item.url);
                    in = new FileInputStream(sourceFile);
                    fileName = sourceFile.getName();
                    break;
                }
                case URL: {
                    connection = openConnection(item.url);
                    in = connection.getInputStream();
                    String contentType = connection.getContentType();
                    if (contentType != null && contentType.toLowerCase(Locale.US).startsWith("audio/")) {
                        mimeType = contentType.split(";")[0].trim();
                    }
                    fileName = URLUtil.guessFileName(connection.getURL().toString(),
                            connection.getHeaderField("Content-Disposition"), mimeType);
                    break;
                }
                default:
                    throw new IOException("Unsupported track type " + item.type);
            }

            fileName = fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
            if (fileName.length() == 0 || fileName.startsWith(".")) {
                fileName = "track" + fileName;
            }
            int dot = fileName.lastIndexOf('.');
            String extension = dot > 0 ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
            if (mimeType == null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mimeType == null || !(mimeType.startsWith("audio/") || mimeType.equals("application/ogg"))) {
                    mimeType = "audio/mpeg";
                }
            }

            file = new File(directory, fileName);
            final String path = file.getAbsolutePath();
            final Uri contentUri = scoped ? MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    : MediaStore.Audio.Media.getContentUriForPath(path);
            final ContentResolver resolver = getContentResolver();
            // An entry left by an earlier copy to the same path would make the insert fail. A
            // refused delete is left for the insert to report.
            try {
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            ContentValues values = new ContentValues();
            if (scoped) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory.getName() + "/");
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            } else {
                copy(in, new FileOutputStream(file));
                copied = true;
                values.put(MediaStore.MediaColumns.DATA, path);
                values.put(MediaStore.MediaColumns.SIZE, file.length());
            }
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.trim().length() > 0
                    ? item.title.trim() : (dot > 0 ? fileName.substring(0, dot) : fileName));
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            uri = resolver.insert(contentUri, values);
            if (uri == null) {
                throw new IOException("Media store refused " + path);
            }
            if (scoped) {
                OutputStream out = resolver.openOutputStream(uri);
                if (out == null) {
                    throw new IOException("Cannot write " + uri);
                }
                copy(in, out);
                copied = true;
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, done, null, null);
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return uri;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            // A partial copy is not left behind; a complete one stays even if setting it failed.
            // The media store deletes the file of an entry it created.
            if (scoped) {
                if (uri != null && !copied) {
                    getContentResolver().delete(uri, null, null);
                }
            } else if (file != null && !copied && file.exists() && !file.delete()) {
                System.err.println("Unable to delete partial copy " + file);
            }
        }
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Opens a GET connection, following redirects here so that http to https moves work too.
     */
    private static HttpURLConnection openConnection(final String address) throws IOException {
        URL url = new URL(address.trim());
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && code != HttpURLConnection.HTTP_NOT_MODIFIED && location != null) {
                connection.disconnect();
                url = new URL(url, location);
            } else if (code == HttpURLConnection.HTTP_OK) {
                return connection;
            } else {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            }
        }
        throw new IOException("Too many redirects for " + address);
    }

    private void broadcastError(final String message, final int type) {
        Intent bc = new Intent(ERROR);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra(RINGTONE_TYPE, type);
        bc.putExtra(ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bc);
    }
}
