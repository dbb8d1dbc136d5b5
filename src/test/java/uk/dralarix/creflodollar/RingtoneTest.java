/*
 * Robolectric tests of SetRingtoneService and of the app's custom views and Glide setup. The
 * service is run directly with an audio item, a folder and a sound type. Each run's outcome is
 * judged by the local broadcast it sends, which a receiver registered before each test records in
 * order. The state left in the content resolver and the system default sound settings is checked
 * as well. The other tests inflate the app's layouts, draw the scrim layouts onto a recording
 * canvas, detach a list, and rebuild Glide to read its decode format.
 */
package uk.dralarix.creflodollar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.*;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix shared by the service's broadcast actions and extra keys.
     */
    private static final String SERVICE = "uk.dralarix.creflodollar.SetRingtoneService.";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions received, in the order the service sent them.
     */
    private final List<String> actions = new ArrayList<>();

    @Before
    public void listen() {
        // Both the success and the error action are caught.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(String uri, AudioItem.Type type, int soundType) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = "Bell";
        builder.type = type;
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", builder.build())
                .putExtra(SERVICE + "AUDIO_FOLDER", "tracks")
                .putExtra(SERVICE + "RINGTONE_TYPE", soundType);
        // onHandleIntent runs synchronously here; idling afterwards delivers the local broadcast
        // it sent.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fileTrackBecomesDefaultOfEachSoundType() throws Exception {
        File track = tmp.newFile("bell.mp3");
        byte[] sound = {1, 2, 3, 4};
        Files.write(track.toPath(), sound);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};

        // One broadcast per call, so the i-th action belongs to the i-th sound type.
        for (int i = 0; i < 3; i++) {
            setSound(track.getPath(), AudioItem.Type.FILE, types[i]);
            assertEquals(SERVICE + "RINGTONE_SET", actions.get(i));
        }
        // Each type keeps its own copy, registered as that kind of sound only.
        ContentResolver resolver = app.getContentResolver();
        for (int i = 0; i < 3; i++) {
            // The default for this type must now point to a copy whose bytes equal the original
            // file.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (InputStream copy = resolver.openInputStream(uri)) {
                assertArrayEquals(sound, copy.readAllBytes());
            }
            try (Cursor row = resolver.query(uri, flags, null, null, null)) {
                assertTrue(row.moveToFirst());
                for (int j = 0; j < 3; j++) {
                    // The columns come back in the order of flags, so only the column of this
                    // sound's own type may be 1.
                    assertEquals(i == j ? 1 : 0, row.getInt(j));
                }
            }
        }
    }

    @Test
    public void missingAssetOrUnknownTypeEndsInError() throws Exception {
        // The asset does not exist.
        setSound("missing.mp3", AudioItem.Type.ASSET, RingtoneManager.TYPE_RINGTONE);
        // TYPE_ALL is not a single sound type, so it is refused even though the file exists.
        setSound(tmp.newFile("chime.mp3").getPath(), AudioItem.Type.FILE, RingtoneManager.TYPE_ALL);

        assertEquals(Arrays.asList(SERVICE + "ERROR", SERVICE + "ERROR"), actions);
        // Neither failure left a row in the media store or a default sound.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void screensInflateTheAppsViews() {
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme));
        View web = inflater.inflate(R.layout.webview_main, null);
        View dashboard = inflater.inflate(R.layout.dashboard_main, null);
        View audio = inflater.inflate(R.layout.audio_main, null);
        TextView title = inflater.inflate(R.layout.radio_controls, null).findViewById(R.id.track_title);

        assertTrue(web instanceof ScrimInsetsFrameLayout && web.getFitsSystemWindows());
        assertTrue(dashboard instanceof ScrimInsetsRelativeLayout && dashboard.getFitsSystemWindows());
        assertTrue(dashboard.findViewById(R.id.dashboard_list) instanceof DetachingRecyclerView);
        assertTrue(audio instanceof ScrimInsetsLinearLayout && audio.getFitsSystemWindows());
        assertTrue(audio.findViewById(R.id.recycler) instanceof DetachingRecyclerView);
        assertTrue(title instanceof ScrollingTextView);
        assertEquals(TextUtils.TruncateAt.MARQUEE, title.getEllipsize());
    }

    @Test
    public void scrimLayoutsDrawScrimInTheInsets() {
        // Gives each layout the scrim color as its inset foreground.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "@color/scrim").build();
        // Insets of 10 on the left, 20 on the top, 0 on the right and 30 on the bottom.
        Rect insets = new Rect(10, 20, 0, 30);
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(app, attrs);
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(app, attrs);
        ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(app, attrs);
        // Each layout returns true, taking the insets itself.
        assertTrue(frame.fitSystemWindows(insets) && linear.fitSystemWindows(insets) && relative.fitSystemWindows(insets));

        int scrim = app.getResources().getColor(R.color.scrim);
        for (View layout : new View[] {frame, linear, relative}) {
            int size = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
            layout.measure(size, size);
            layout.layout(0, 0, 100, 100);
            Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
            layout.draw(canvas);
            // The legacy canvas records the rects it is given, with their paint.
            ShadowCanvas drawn = shadowOf(canvas);
            Set<String> covered = new HashSet<>();
            for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++) {
                ShadowCanvas.RectPaintHistoryEvent rect = drawn.getDrawnRect(i);
                // On a 100 by 100 view, (50,10) falls in the top inset, (50,80) in the bottom one
                // (rows 70 to 100) and (5,50) in the left one. (50,50) is content, and (95,50) is
                // on the right edge, whose inset is 0.
                for (int[] p : new int[][] {{50, 10}, {50, 80}, {5, 50}, {50, 50}, {95, 50}}) {
                    if (rect.paint.getColor() == scrim && rect.rect.contains(p[0], p[1])) {
                        covered.add(p[0] + "," + p[1]);
                    }
                }
            }
            // Only the three inset points may be scrim-colored, for every layout.
            assertEquals(new HashSet<>(Arrays.asList("50,10", "50,80", "5,50")), covered);
        }
    }

    @Test
    public void detachingListDropsItsAdapter() {
        // A real activity gives the list a window to attach to and detach from.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        };
        list.setAdapter(adapter);
        activity.setContentView(list);
        assertSame(adapter, list.getAdapter());

        ((ViewGroup) list.getParent()).removeView(list);
        // Taking the list out of its parent must drop the adapter.
        assertNull(list.getAdapter());
    }

    @Test
    public void glideDecodesAsArgb8888() throws Exception {
        Field instance = Glide.class.getDeclaredField("glide");
        instance.setAccessible(true);
        // Clears Glide's singleton so the next Glide.get builds it afresh with the app's
        // configuration.
        instance.set(null, null);
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        // The rebuilt instance must decode into ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(app)));
    }
}
