package com.pelrevex.audioplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrevex.audioplayer.service.MediaPlaybackService;
import com.pelrevex.audioplayer.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start under Robolectric, its host here: seeds the stand-in media store with tracks and
 * album images that it makes, launches MainActivity as Android does (the playback service bound
 * as the manifest declares it) and prints each row that the list shows. Run it with
 * `mvn -B -q test -Dtest=StartApp`; its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static final String[][] TRACKS = {{"Morning Light", "Ana Ruiz"}, {"Harbour", "Ben Okafor"}, {"Night Train", "Cy Lund"}};
    /** Album art colour of each track's album; 0 for an album without art */
    static final int[] ART = {Color.RED, Color.BLUE, 0};

    @Test
    public void start() throws IOException {
        seed();
        for (String row : rows(launch())) System.out.println(row);
    }

    /** Registers the stand-in media store and fills it; track i is i + 1 s long, on album i + 1 */
    public static long[] seed() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        long[] ids = new long[TRACKS.length];
        for (int i = 0; i < ids.length; i++) {
            String path = new File(context.getFilesDir(), i + ".mp3").getPath();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((i + 1) * 1000, 0));
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.TITLE, TRACKS[i][0]);
            values.put(MediaStore.Audio.Media.ARTIST, TRACKS[i][1]);
            values.put(MediaStore.Audio.Media.ALBUM, "Album " + (i + 1));
            values.put(MediaStore.Audio.Media.ALBUM_ID, i + 1);
            values.put(MediaStore.Audio.Media.DATA, path);
            values.put(MediaStore.Audio.Media.DURATION, (i + 1) * 1000);
            ids[i] = ContentUris.parseId(context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
            if (ART[i] != 0) addAlbumArt(i + 1, ART[i]);
        }
        return ids;
    }

    /** Makes a one-colour image and gives it to the media store as the album's art */
    static void addAlbumArt(long albumId, int color) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "art" + albumId + ".png");
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        context.getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), values);
    }

    /** Launches MainActivity and lets its artwork tasks finish on the main thread */
    static MainActivity launch() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Each row the list shows: title, artist and whether it shows album art or the generic icon */
    static List<String> rows(MainActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            boolean art = ((ImageView) row.findViewById(R.id.artwork)).getDrawable() instanceof BitmapDrawable;
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.artist)).getText() + " | " + (art ? "album art" : "generic icon"));
        }
        return rows;
    }

    /** Binds to the playback service as a client does */
    public static IMediaPlaybackService bind() {
        Context context = RuntimeEnvironment.getApplication();
        IBinder[] binder = new IBinder[1];
        context.bindService(new Intent(context, MediaPlaybackService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        return IMediaPlaybackService.Stub.asInterface(binder[0]);
    }
}
