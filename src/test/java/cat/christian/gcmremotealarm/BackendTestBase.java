package cat.christian.gcmremotealarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import cat.christian.gcmremotealarm.retrofit.User;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * Runs each test against a fresh backend replacement at FirstScreen.SERVER, with the app's
 * AsyncTasks run in line and their results delivered by idle().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {

    HttpServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start(URI.create(FirstScreen.SERVER).getPort());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop(0);
        }
    }

    void restartServer() throws Exception {
        backend = BackendServer.start(URI.create(FirstScreen.SERVER).getPort());
    }

    void stopServer() {
        backend.stop(0);
        backend = null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    static void answerDialog(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** What the backend replacement prints (pushes, mails) while the action runs. */
    static String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the activity that from started last, checking that it is of the given type. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** Marks the saved user logged out, as a loggedoff push does, so the launcher shows the login form. */
    static void logOutOnDevice() {
        prefs().edit().putBoolean(FirstScreen.LOGGED, false).commit();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("FirstScreen", 0);
    }

    static FirstScreen launch() {
        return open(FirstScreen.class, new Intent(Intent.ACTION_MAIN));
    }

    /** Another phone's user, made and driven through the backend's calls alone. */
    static User peer(String name, boolean online) {
        User user = new User(name, FragmentMain.computeSHAHash(name), "", 0, false, false, "regid-" + name);
        FirstScreen.userSvc.addUser(user);
        if (online) {
            FirstScreen.userSvc.loginUser(user);
        }
        return user;
    }

    /** Pairs two users through a request from the first that the second accepts. */
    static void pair(String sender, String recipient) {
        FirstScreen.userSvc.request(sender, recipient);
        User u = new User();
        u.setUsername(recipient);
        List<Long> ids = FirstScreen.userSvc.pendingIdRecipient(u);
        FirstScreen.userSvc.accept(ids.get(ids.size() - 1));
    }

    /** The row views that the given list of FragmentMain shows, its tab selected. */
    static ListView list(FragmentMain main, int tab, int id) {
        FragmentMain.actionBar.setSelectedNavigationItem(tab);
        idle();
        ListView list = (ListView) main.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** From the launcher, logs in and returns the screen, which has started FragmentMain on success. */
    static FirstScreen login(String name, String password) {
        FirstScreen first = launch();
        type(first, R.id.username, name);
        type(first, R.id.password, password);
        click(first, R.id.login);
        return first;
    }

    /** From the launcher, creates the account and returns the FragmentMain it lands on. */
    static FragmentMain createAccount(String name, String password, String mail) {
        FirstScreen first = launch();
        click(first, R.id.newuser);
        type(first, R.id.username, name);
        type(first, R.id.password, password);
        type(first, R.id.email, mail);
        click(first, R.id.add);
        if (mail.isEmpty()) {
            answerDialog(DialogInterface.BUTTON_POSITIVE);
        }
        return next(first, FragmentMain.class);
    }
}
