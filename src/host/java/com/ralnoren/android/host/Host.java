package com.ralnoren.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import apistub.ApiStubServer;

/**
 * The host's part that Robolectric leaves out: a new process per app start, the API stand-in
 * server on this machine, and an activity manager that starts the activities the app asks for.
 */
public final class Host {

    private static ApiStubServer server;
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    private Host() {
    }

    /**
     * The API stand-in server, started once; the app's requests go to it through
     * ApiFacade.API_URL_PROPERTY. Each new app process finds it with fresh data.
     */
    public static synchronized ApiStubServer server() {
        try {
            if (server == null) {
                server = new ApiStubServer();
                System.setProperty(ApiFacade.API_URL_PROPERTY, server.start());
            }
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void newProcess(Application application) {
        endPreviousProcess();
        server().reset();
        activities.clear();
        resetStatics();
        installProviders(application);
    }

    /**
     * What the previous app process left running ends with it, as when Android kills a process:
     * its request queues stop and drop the answers still to come, and its local broadcast
     * receivers go with their manager.
     */
    private static void endPreviousProcess() {
        for (RequestQueue queue : queues()) {
            queue.cancelAll(request -> true);
            queue.stop();
        }
        try {
            setStatic(LocalBroadcastManager.class.getDeclaredField("mInstance"), null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The request queues of the app's API facades in this process.
     */
    private static List<RequestQueue> queues() {
        List<RequestQueue> queues = new ArrayList<>();
        try {
            for (Class<?> facade : new Class<?>[]{ApiFacade.class, ApiUserFacade.class}) {
                Object instance = getStatic(facade.getDeclaredField("instance"));
                if (instance == null) continue;
                Field queue = facade.getDeclaredField("requestQueue");
                queue.setAccessible(true);
                queues.add((RequestQueue) queue.get(instance));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return queues;
    }

    /**
     * Whether a request of the app's API facades still waits for its answer to be handed to the
     * app.
     */
    public static boolean requestsPending() {
        boolean[] pending = {false};
        for (RequestQueue queue : queues()) {
            // The filter is shown each request the queue has not finished; it cancels none
            queue.cancelAll(request -> {
                pending[0] = true;
                return false;
            });
        }
        return pending[0];
    }

    /**
     * Every non-final static field of the app's classes goes back to its default value, which is
     * the value each of them starts a process with; so does Picasso's singleton.
     */
    private static void resetStatics() {
        try {
            setStatic(Picasso.class.getDeclaredField("singleton"), null);
            // The app's own class folder: the test classes' folder of the same package comes first on the class path
            Path app = Paths.get(ApiFacade.class.getResource("ApiFacade.class").toURI()).getParent().getParent();
            Path root = app.getParent().getParent().getParent();
            try (Stream<Path> files = Files.walk(app)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String name = root.relativize(file).toString();
                    if (!name.endsWith(".class")) continue;
                    Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false,
                            ApiFacade.class.getClassLoader());
                    for (Field field : type.getDeclaredFields()) {
                        int modifiers = field.getModifiers();
                        if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.isSynthetic()) {
                            setStatic(field, field.getType().isPrimitive() ? defaultValue(field.getType()) : null);
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException | IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object getStatic(Field field) throws IllegalAccessException {
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Field field, Object value) throws IllegalAccessException {
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == char.class) return '\0';
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == byte.class) return (byte) 0;
        if (type == short.class) return (short) 0;
        return 0;
    }

    /**
     * Android installs the manifest's content providers before Application.onCreate.
     */
    @SuppressWarnings("unchecked")
    private static void installProviders(Application application) {
        try {
            PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(),
                    PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers) {
                Robolectric.setupContentProvider((Class) Class.forName(provider.name), provider.authority);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the app the way the launcher does, with the manifest's MAIN/LAUNCHER activity.
     */
    public static Activity launch() {
        Application application = RuntimeEnvironment.getApplication();
        return start(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
    }

    /**
     * Starts an activity of the app for the intent, as the activity manager would: CLEAR_TOP
     * finishes the activities above a running one of its class, and a single-top one (by flag or
     * by the manifest) on top gets the intent in onNewIntent between a pause and a resume.
     */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName component = intent.resolveActivity(packageManager);
        try {
            boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    || packageManager.getActivityInfo(component, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
            int running = -1;
            for (int i = 0; i < activities.size(); i++) {
                if (activities.get(i).get().getClass().getName().equals(component.getClassName())) running = i;
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && running >= 0) {
                while (activities.size() > (singleTop ? running + 1 : running)) close(activities.size() - 1);
            }
            Activity top = top();
            if (top != null && top.getClass().getName().equals(component.getClassName()) && singleTop) {
                ActivityController<? extends Activity> controller = activities.get(activities.size() - 1);
                if (isResumed(top)) controller.pause();
                controller.newIntent(intent).resume();
                return top;
            }
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            if (top != null && isResumed(top)) activities.get(activities.size() - 1).pause();
            activities.add(controller);
            controller.setup();
            return controller.get();
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isResumed(Activity activity) {
        return !(activity instanceof LifecycleOwner)
                || ((LifecycleOwner) activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    /**
     * Finishes the activity at the index and takes it through to onDestroy.
     */
    private static void close(int index) {
        ActivityController<? extends Activity> controller = activities.remove(index);
        if (!controller.get().isFinishing()) controller.get().finish();
        if (isResumed(controller.get())) controller.pause();
        controller.stop().destroy();
    }

    /**
     * The activity on top, or null when none is left.
     */
    public static Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /**
     * Lets the app run as on a device for the given time: the main looper and its clock follow
     * real time, the answers of the API server come in, started activities of the app are started
     * and finished ones are closed. Returns the activity on top.
     */
    public static Activity run(Duration duration) {
        return runUntil(() -> false, duration);
    }

    /**
     * Runs the app as run(Duration) does until the condition holds or the time is up.
     */
    public static Activity runUntil(BooleanSupplier condition, Duration max) {
        Application application = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + max.toMillis();
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            Intent started;
            while ((started = shadowOf(application).getNextStartedActivity()) != null) {
                if (application.getPackageName().equals(started.getComponent() != null
                        ? started.getComponent().getPackageName() : started.getPackage())) {
                    start(started);
                }
            }
            for (int i = activities.size() - 1; i >= 0; i--) {
                if (activities.get(i).get().isFinishing()) {
                    close(i);
                    if (i == activities.size() && i > 0 && !isResumed(top())) activities.get(i - 1).resume();
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return top();
    }

    /**
     * The texts on screen, in the order they are laid out.
     */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Draws the activity's window into a PNG file.
     */
    public static void screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
