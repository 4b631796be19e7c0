package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.AppRun.pause;
import static unnamed.Screens.bubbleColour;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dralevan.FirstStage.FirstSplashActivity;
import com.dralevan.SecondStage.MainActivity;
import com.dralevan.utility.firebase.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenbetix.como.library.App;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.ChatActions;
import uk.co.senab.photoview.PhotoView;

/** The chat with the business: its section, the talk dialog over a page, pushes, voice messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppRun.ServerTest {

    private static final String APP = "com.zenbetix.como";
    private static final String ME = "uuid:" + AppRun.DEVICE_ID;
    /** The chat item's navigation label, which the chat's messages are filed under. */
    private static final String TOPIC = "@nav_chat";
    private static final String WELCOME = "Welcome to Harbour Studio! Ask us anything here.";

    private Activity main;

    @Before
    public void permissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
    }

    /** The chat section shows the history, refuses an empty message, sends a text; its info icon. */
    @Test
    public void chatSectionReadsHistoryAndSendsText() throws Exception {
        main = AppRun.launch();
        View chat = openChatFromDrawer();
        RecyclerView list = chat.findViewById(R.id.RecycleList);
        assertNotNull(inList(list, "Talk to us"));
        assertNotNull(inList(list, WELCOME));

        View send = chat.findViewById(R.id.submitButton);
        pause();
        send.performClick();
        assertEquals("Please type a message", ShadowToast.getTextOfLatestToast());
        assertEquals(3, server.chat.messages(APP, ME).size());
        EditText input = chat.findViewById(R.id.EditText);
        input.setText("Do you open on Sundays?");
        pause();
        send.performClick();
        AppRun.until("the message shows in the chat", () -> inList(list, "Do you open on Sundays?") != null);
        assertEquals("", input.getText().toString());
        List<ChatActions.Message> messages = server.chat.messages(APP, ME);
        assertEquals(4, messages.size());
        ChatActions.Message sent = messages.get(3);
        assertEquals(ME, sent.sender);
        assertEquals("text", sent.kind);
        assertEquals("Do you open on Sundays?", sent.text);
        assertEquals(TOPIC, sent.topic);
        // The business's bubbles are white, the user's gray.
        assertEquals(main.getColor(R.color.white), bubbleColour(inList(list, WELCOME)));
        assertEquals(main.getColor(R.color.gray), bubbleColour(inList(list, "Do you open on Sundays?")));

        // The business's voice message (row 3) plays when tapped.
        Screens.tapToPlay(holder(list, 3).itemView.findViewById(R.id.row_icon));

        // On the chat's own page the toolbar's action tells what the chat is.
        assertInfoTellsTheChat();
    }

    /** A member's chat is the member's own, not the device's: read and sent under the member id. */
    @Test
    public void memberChatsUnderMemberId() throws Exception {
        // A member who logged in earlier on this device.
        AppRun.prefs().edit().putString("Member_id", "m42").commit();
        server.chat.reply(APP, "FB:m42", TOPIC, "Your class is booked.");
        server.chat.reply(APP, ME, TOPIC, "Only for this device.");
        main = AppRun.launch();
        View chat = openChatFromDrawer();
        RecyclerView list = chat.findViewById(R.id.RecycleList);
        AppRun.until("the member's answer shows", () -> inList(list, "Your class is booked.") != null);
        assertNull(inList(list, "Only for this device."));

        ((EditText) chat.findViewById(R.id.EditText)).setText("Thanks!");
        pause();
        chat.findViewById(R.id.submitButton).performClick();
        AppRun.until("the message shows in the chat", () -> inList(list, "Thanks!") != null);
        List<ChatActions.Message> messages = server.chat.messages(APP, "FB:m42");
        ChatActions.Message sent = messages.get(messages.size() - 1);
        assertEquals("FB:m42", sent.sender);
        assertEquals(TOPIC, sent.topic);
        assertEquals(4, server.chat.messages(APP, ME).size());
    }

    /** In tab mode the chat opens from the More tab; there too its info icon tells what it is. */
    @Test
    public void chatFromMoreTabAndItsInfo() throws Exception {
        server.start.apps.get(APP).change("layoutMode", "1");
        main = AppRun.launch();
        AppRun.until("the tabs show", () -> findType(main.getWindow().getDecorView(), TabWidget.class) != null
                && findType(main.getWindow().getDecorView(), TabWidget.class).getChildCount() == 5);
        pause();
        findType(main.getWindow().getDecorView(), TabWidget.class).getChildAt(4).performClick();
        AppRun.until("the More tab lists the chat", () -> row(main, "Talk to us") != null);
        pause();
        row(main, "Talk to us").performClick();
        AppRun.until("the chat shows its history", () -> chatView() != null && inList(chatView().findViewById(R.id.RecycleList), WELCOME) != null);

        assertInfoTellsTheChat();
    }

    /** A photo taken with the camera is sent; the business's picture opens full screen. */
    @Test
    public void sendsPhotoAndShowsPictureFullScreen() throws Exception {
        useCamera();
        main = AppRun.launch();
        View chat = openChatFromDrawer();
        RecyclerView list = chat.findViewById(R.id.RecycleList);

        shadowOf(main).receiveResult(takePhoto(chat), Activity.RESULT_OK, new Intent());
        AppRun.until("the photo is sent", () -> server.chat.messages(APP, ME).size() == 4);
        ChatActions.Message sent = server.chat.messages(APP, ME).get(3);
        assertEquals("image", sent.kind);
        assertEquals("[Image]", sent.text);
        assertEquals(TOPIC, sent.topic);
        assertTrue(sent.bytes.length > 0);
        assertTrue(sent.fileUrl.endsWith("/inbound.jpg"));
        AppRun.until("the photo shows in the chat", () -> loadedImage(list, 4) != null);
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());

        // The business's picture (row 2) opens full screen once it has loaded.
        AppRun.until("the business's picture is loaded", () -> loadedImage(list, 2) != null);
        pause();
        loadedImage(list, 2).performClick();
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing());
        PhotoView picture = full.findViewById(R.id.imageView);
        AppRun.until("the picture shows full screen", () -> picture.getDrawable() != null);
    }

    /** The activity is recreated while the camera is in front: the photo taken is sent all the same. */
    @Test
    public void photoTakenWhileTheScreenIsRecreatedIsSent() throws Exception {
        useCamera();
        main = AppRun.launch();
        Intent capture = takePhoto(openChatFromDrawer());
        // The system recreates the activity (Robolectric through the activity's controller).
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(main), "controller");
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        main = controller.get();
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent());
        AppRun.until("the photo is sent", () -> server.chat.messages(APP, ME).size() == 4);
        assertEquals("image", server.chat.messages(APP, ME).get(3).kind);
    }

    /** Photos sent earlier each open full screen from their own row when the chat opens again. */
    @Test
    public void eachPhotoSentEarlierOpensFromItsOwnRow() throws Exception {
        useCamera();
        main = AppRun.launch();
        View chat = openChatFromDrawer();
        for (int count = 4; count <= 5; count++) {
            shadowOf(main).receiveResult(takePhoto(chat), Activity.RESULT_OK, new Intent());
            int sent = count;
            AppRun.until("the photo is sent", () -> server.chat.messages(APP, ME).size() == sent);
        }
        AppRun.fresh();
        Screens.forgetStarted();
        main = AppRun.launch();
        // The chat opens at its end, the two photos.
        Screens.choose(main, "Talk to us");
        AppRun.until("both photos can be opened", () -> chatView() != null
                && loadedImage(chatView().findViewById(R.id.RecycleList), 4) != null
                && loadedImage(chatView().findViewById(R.id.RecycleList), 5) != null);
    }

    /** Without the camera permission the camera isn't started; the app offers its settings page. */
    @Test
    public void cameraWithoutPermissionOffersSettings() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        main = AppRun.launch();
        View chat = openChatFromDrawer();
        shadowOf(main).clearNextStartedActivities();

        pause();
        chat.findViewById(R.id.feedImage).performClick();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        SweetAlertDialog warning = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals("Please switch on Camera and Storage Permission to use Camera",
                ((TextView) warning.findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString());
        warning.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());
        assertEquals(3, server.chat.messages(APP, ME).size());
    }

    /** The talk icon in a page's toolbar opens the chat in a dialog over the page; it sends from there. */
    @Test
    public void talkIconOpensChatOverPage() throws Exception {
        main = AppRun.launch();
        Screens.choose(main, "Albums");
        AppRun.until("the albums show", () -> row(main, "Studio") != null);
        pause();
        row(main, "Studio").performClick();
        AppRun.until("the album's page opens", () -> main.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof AlbumGridFragment);
        View page = main.getFragmentManager().findFragmentById(R.id.fragment_container).getView();
        AppRun.until("the chat is loaded", () -> App.chatHistory != null && App.talkDialog != null);
        pause();
        toolbarAction(page).performClick();
        AppRun.until("the chat opens over the page", () -> App.talkDialog.isAdded() && App.talkDialog.getDialog().isShowing());
        View dialog = App.talkDialog.getView();
        RecyclerView list = dialog.findViewById(R.id.RecycleList);
        assertEquals("Talk to us", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        AppRun.until("the history shows", () -> inList(list, WELCOME) != null);

        ((EditText) dialog.findViewById(R.id.EditText)).setText("A table for two at eight?");
        pause();
        dialog.findViewById(R.id.submitButton).performClick();
        AppRun.until("the message shows in the dialog", () -> inList(list, "A table for two at eight?") != null);
        ChatActions.Message sent = server.chat.messages(APP, ME).get(3);
        assertEquals("text", sent.kind);
        assertEquals(TOPIC, sent.topic);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof AlbumGridFragment);

        // Closed (back or a touch outside), it opens again from the icon.
        App.talkDialog.getDialog().cancel();
        AppRun.until("the dialog closes", () -> !App.talkDialog.isAdded());
        pause();
        toolbarAction(page).performClick();
        AppRun.until("the chat opens again", () -> App.talkDialog.isAdded() && App.talkDialog.getDialog().isShowing());
        AppRun.until("with the message sent", () -> inList(App.talkDialog.getView().findViewById(R.id.RecycleList), "A table for two at eight?") != null);
    }

    /** A push that arrives while the chat is open shows the business's new answer, loaded once. */
    @Test
    public void pushRefreshesOpenChat() throws Exception {
        AppRun.start(FirstSplashActivity.class, new Intent(Intent.ACTION_MAIN));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, AppRun.nextStarted()).setup();
        main = screen.get();
        View chat = openChatFromDrawer();
        RecyclerView list = chat.findViewById(R.id.RecycleList);
        // The app went to the background and came back.
        screen.pause().stop().restart().resume();
        server.chat.reply(APP, ME, TOPIC, "Yes, from ten to six.");
        pause();
        assertNull(inList(list, "Yes, from ten to six."));
        afterQueuedTasks();
        int loads = server.asked("api getChat");

        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("studio").setMessageId("m1").setNotification("Harbour Studio", "Yes, from ten to six.").build());
        AppRun.until("the answer shows in the chat", () -> inList(list, "Yes, from ten to six.") != null);
        afterQueuedTasks();
        assertEquals(loads + 1, server.asked("api getChat"));
    }

    /** Pages changed while the chat is still to be loaded start one load, not one for each page. */
    @Test
    public void pagesChangedBeforeTheChatIsLoadedLoadItOnce() throws Exception {
        // The chat can't be read yet.
        server.on("getChat", request -> "unavailable");
        main = AppRun.launch();
        afterQueuedTasks();
        assertNull(App.chatHistory);

        // The app's tasks run one after another; this one keeps the next waiting.
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        int loads = server.asked("api getChat");
        try {
            for (String section : new String[]{"Albums", "Shop", "News"}) {
                Screens.choose(main, section);
            }
        } finally {
            busy.countDown();
        }
        afterQueuedTasks();
        assertEquals(loads + 1, server.asked("api getChat"));
    }

    // ---- helpers

    /** The device has a camera app, which saves its photos through the media store. */
    private static void useCamera() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /** Takes a photo with the chat's camera button; the camera's intent, to send its result with. */
    private Intent takePhoto(View chat) throws Exception {
        pause();
        chat.findViewById(R.id.feedImage).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera writes its photo where it was asked to.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 40, 40));
        String path;
        try (Cursor cursor = main.getContentResolver().query(output, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            path = cursor.getString(0);
        }
        try (OutputStream out = new FileOutputStream(path)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return capture.intent;
    }

    /** Waits until the tasks the app queued so far, which run one after another, have run. */
    private static void afterQueuedTasks() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(ran::countDown);
        AppRun.until("the queued tasks have run", () -> ran.getCount() == 0);
    }

    /** Chooses the chat in the drawer; the chat section's view. */
    private View openChatFromDrawer() throws Exception {
        Screens.choose(main, "Talk to us");
        AppRun.until("the chat shows its history", () -> chatView() != null && inList(chatView().findViewById(R.id.RecycleList), WELCOME) != null);
        return chatView();
    }

    private View chatView() {
        RecyclerView list = (RecyclerView) findList(main.getWindow().getDecorView(), TalkAdapter.class);
        return list == null ? null : (View) list.getParent();
    }

    /** Taps the toolbar's action of the chat's page: a dialog tells what the chat is. */
    private void assertInfoTellsTheChat() {
        pause();
        toolbarAction(main.getWindow().getDecorView()).performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Talk to us", Screens.text(info, android.R.id.message));
    }

    private static View toolbarAction(View root) {
        return findType(root, ActionMenuItemView.class);
    }

    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The picture of an image row, once it has loaded. */
    private static ImageView loadedImage(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = holder(list, position);
        if (holder == null) return null;
        ImageView image = holder.itemView.findViewById(R.id.row_icon);
        // The row makes its picture clickable once the picture has loaded.
        return image.hasOnClickListeners() ? image : null;
    }

    /** The row of the list that shows the text, or null. */
    private static View inList(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.findText(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }

    /** The list row showing the text, once its list has laid it out. */
    private static View row(Activity activity, String text) {
        View view = AppRun.findText(activity.getWindow().getDecorView(), text);
        while (view != null && !(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view == null || ((RecyclerView) view.getParent()).getChildAdapterPosition(view) == RecyclerView.NO_POSITION ? null : view;
    }

    private static View findList(View view, Class<?> adapterType) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof RecyclerView && adapterType.isInstance(((RecyclerView) view).getAdapter())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findList(group.getChildAt(i), adapterType);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T> T findType(View view, Class<T> type) {
        if (view.getVisibility() == View.GONE) return null;
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findType(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The device's media store, as a camera app uses it: an inserted picture gets a file, named in _data. */
    public static class MediaStoreStandIn extends ContentProvider {
        private final Map<Uri, File> files = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri item = ContentUris.withAppendedId(uri, files.size() + 1);
            files.put(item, new File(getContext().getExternalFilesDir(null), "IMG_" + (files.size() + 1) + ".jpg"));
            return item;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            if (files.containsKey(uri)) cursor.addRow(new Object[]{files.get(uri).getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
