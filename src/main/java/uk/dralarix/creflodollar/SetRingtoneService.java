package uk.dralarix.creflodollar;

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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track to the shared storage, registers it with the media store as a ringtone,
 * notification or alarm sound and makes it the default sound of that type. Broadcasts
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    LocalBroadcastManager broadcastManager;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = "uk.dralarix.creflodollar.SetRingtoneService.ERROR";
        try {
            AudioItem item = intent.getParcelableExtra("uk.dralarix.creflodollar.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("uk.dralarix.creflodollar.SetRingtoneService.AUDIO_FOLDER");
            int type = intent.getIntExtra("uk.dralarix.creflodollar.SetRingtoneService.RINGTONE_TYPE", -1);
            String soundFolder = soundFolder(type);

            Uri soundUri;
            try (InputStream in = openTrack(item, folder)) {
                String name = Uri.parse(item.uri).getLastPathSegment();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
                values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                soundUri = saveSound(in, name, soundFolder, values);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            action = "uk.dralarix.creflodollar.SetRingtoneService.RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // A missing track, a full or unmounted storage, a refused media store entry and a
            // refused settings write all end in ERROR.
            e.printStackTrace();
        }
        broadcastManager.sendBroadcast(new Intent(action));
    }

    /**
     * The shared storage folder for a RingtoneManager type; any other type is refused.
     */
    private static String soundFolder(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Unknown sound type " + type);
        }
    }

    /**
     * Opens the asset folder/uri (the uri alone with no folder), or the file the uri names.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }

    /**
     * Copies the track into the shared storage folder under its own name and registers it with
     * the media store. From Android 10 on the media store creates the file and the copy is written
     * through it; before, the file is written by path and then registered.
     */
    private Uri saveSound(InputStream in, String name, String folder, ContentValues values) throws IOException {
        ContentResolver resolver = getContentResolver();
        File file = null;
        Uri soundUri = null;
        OutputStream out;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = resolver.openOutputStream(soundUri);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(folder);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            file = new File(dir, name);
            out = new FileOutputStream(file);
        }

        try (OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
        if (file != null) {
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (soundUri == null) {
            throw new IOException("The media store refused " + name);
        }
        return soundUri;
    }
}
