// The start: the stand-in server plus Robolectric as the device. Opens the launcher activity,
// follows every activity and runs every service the app starts (on the first launch, Play services'
// token event goes to the service that declares it), and for each screen prints its class, visible
// texts and the toasts since the last step, and saves a PNG in target/start/. Intents for other
// apps are printed. Optional steps after the launch, separated by ';' in -Dsteps: tap:<id name>,
// touch:<id name> (a finger's tap), text:<visible text>, link:<link text>,
// type:<id name>=<text or stars> (on a search box: the query, submitted), back, menu:<item title>,
// item:<id name>=<position>, page:<id name>=<page>, swipe:<id name> (a drag right to left; =down: top to bottom), wait:<ms>,
// relaunch (closes the app and starts it again from the launcher, the application's onCreate first).
// Where a WebView loads a page, the start fetches it and follows its redirects as a browser would.
// Run: mvn -q test -Dtest=standin.Start -Dsteps='...'
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.AdapterView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceGeocoder.class, qualifiers = "w360dp-h760dp")
public class Start {

    private static final String TOKEN_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<WebView, String> browsed = new WeakHashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private Intent launcher;
    private int shot;
    private int toasts;
    private int startId;

    @Test
    public void start() throws Exception {
        Device.connect();
        Device.locate(9.4990, 76.3395, "Lakeview");
        launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        open(launcher);
        // On the first launch Play services hands the new token to the service that declares its event.
        for (ResolveInfo service : app.getPackageManager().queryIntentServices(new Intent(TOKEN_EVENT).setPackage(app.getPackageName()), 0)) {
            app.startService(new Intent(TOKEN_EVENT).setClassName(app.getPackageName(), service.serviceInfo.name));
        }
        follow();
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty()) {
                System.out.println("== step " + step.trim());
                step(step.trim());
                follow();
            }
        }
    }

    /**
     * Settles, opens every activity and runs every service the app started, drops the finished
     * activities and stopped services, then shows the top.
     */
    private void follow() throws Exception {
        boolean changed = true;
        while (changed) {
            Device.settleQuiet(1500);
            changed = !stack.isEmpty() && browse(stack.peek().get().getWindow().getDecorView());
            Intent next;
            while ((next = Shadows.shadowOf(app).getNextStartedActivity()) != null) {
                if (own(next)) {
                    open(next);
                    changed = true;
                } else {
                    System.out.println("-> intent " + next + " " + brief(next.getExtras()));
                }
            }
            while ((next = Shadows.shadowOf(app).getNextStartedService()) != null) {
                if (own(next)) {
                    run(next);
                    changed = true;
                } else {
                    System.out.println("-> intent " + next + " " + brief(next.getExtras()));
                }
            }
            for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> service = it.next();
                // Only services that stopped themselves are destroyed; Android also destroys a
                // service that another component stops with stopService, which this loop does not
                // follow.
                if (Shadows.shadowOf(service.get()).isStoppedBySelf()) {
                    service.destroy();
                    it.remove();
                }
            }
            changed |= dropFinished();
        }
        show();
    }

    /**
     * Destroys every finished activity, wherever it stands; the one below a finished top resumes
     * with its result. True if any was dropped.
     */
    private boolean dropFinished() {
        boolean dropped = false;
        ActivityController<? extends Activity> done;
        while ((done = finished()) != null) {
            boolean top = done == stack.peek();
            stack.remove(done);
            (top ? done.pause().stop() : done).destroy();
            if (top && !stack.isEmpty()) {
                stack.peek().restart().start();
                Intent result = Shadows.shadowOf(done.get()).getResultIntent();
                if (result != null) {
                    Shadows.shadowOf(stack.peek().get()).receiveResult(done.getIntent(),
                            Shadows.shadowOf(done.get()).getResultCode(), result);
                }
                stack.peek().resume();
            }
            dropped = true;
        }
        return dropped;
    }

    /** The lowest finished activity in the stack, or null. */
    private ActivityController<? extends Activity> finished() {
        for (Iterator<ActivityController<? extends Activity>> it = stack.descendingIterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing()) {
                return controller;
            }
        }
        return null;
    }

    /** Whether the intent names a component of this app; other apps' intents are only printed. */
    private boolean own(Intent intent) {
        return intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName());
    }

    /** Starts a service, or hands a running one the new command, as the system does. */
    private void run(Intent intent) throws Exception {
        System.out.println("-> service " + intent.getComponent().getShortClassName() + " " + brief(intent.getExtras()));
        ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
        if (service == null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service = Robolectric.buildService(type, intent).create();
            services.put(intent.getComponent().getClassName(), service);
        }
        // Start ids come from one counter shared by every service and never reset, while Android
        // numbers each service's starts from 1; flags are always 0.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** Fetches the page each WebView last loaded and follows its redirects, as a browser would. */
    private boolean browse(View view) throws Exception {
        boolean followed = false;
        if (view instanceof WebView && view.isShown()) {
            WebView web = (WebView) view;
            ShadowWebView shadow = Shadows.shadowOf(web);
            String url = shadow.getLastLoadedUrl();
            while (url != null && url.startsWith("http") && !url.equals(browsed.get(web))) {
                browsed.put(web, url);
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                int status = connection.getResponseCode();
                String location = status / 100 == 3 ? connection.getHeaderField("Location") : null;
                connection.disconnect();
                System.out.println("   web " + url + " " + status);
                followed = true;
                if (location == null) {
                    // Only the page-load callbacks run: the fetched page is neither read nor shown
                    // in the WebView.
                    shadow.performSuccessfulPageLoadClientCallbacks();
                } else if (shadow.getWebViewClient() == null
                        || !shadow.getWebViewClient().shouldOverrideUrlLoading(web, location)) {
                    web.loadUrl(location);
                }
                url = shadow.getLastLoadedUrl();
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                followed |= browse(((ViewGroup) view).getChildAt(i));
            }
        }
        return followed;
    }

    private void open(Intent intent) throws Exception {
        System.out.println("-> start " + intent.getComponent().getShortClassName() + " " + brief(intent.getExtras()));
        if (!stack.isEmpty()) {
            // The old top is paused and stopped before the new activity is created, whereas
            // Android creates, starts and resumes the new one before stopping the old one.
            stack.peek().pause().stop();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.push(Robolectric.buildActivity(type, intent).setup());
    }

    private static String brief(Object extras) {
        String text = String.valueOf(extras);
        return text.length() > 300 ? text.substring(0, 300) + "..." : text;
    }

    private void show() throws Exception {
        if (stack.isEmpty()) {
            System.out.println("== the app has closed");
            return;
        }
        Activity activity = stack.peek().get();
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            texts(dialog.getWindow().getDecorView(), texts);
        }
        List<Toast> shown = Shadows.shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            texts.add("[toast] " + ReflectionHelpers.getField(Shadows.shadowOf(shown.get(toasts)), "text"));
        }
        System.out.println("== screen " + activity.getClass().getSimpleName() + ": " + String.join(" | ", texts));
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/start");
            if (shot == 0 && dir.isDirectory()) {
                for (File old : dir.listFiles()) {
                    old.delete();
                }
            }
            dir.mkdirs();
            File file = new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   saved " + file);
        }
    }

    private static void texts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private void step(String step) throws Exception {
        Activity activity = stack.peek().get();
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        String name = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
        String value = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : "";
        switch (verb) {
            case "tap":
                // performClick calls the click listener even on a disabled view, which a real tap
                // would not reach.
                find(activity, name).performClick();
                break;
            case "text":
                // A finger on the text taps the nearest clickable view around it, else the row of a list.
                View view = findText(roots(activity), arg);
                while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
                    view = (View) view.getParent();
                }
                if (!view.isClickable() && view.getParent() instanceof AdapterView) {
                    AdapterView<?> items = (AdapterView<?>) view.getParent();
                    int at = items.getPositionForView(view);
                    items.performItemClick(view, at, items.getItemIdAtPosition(at));
                    break;
                }
                view.performClick();
                break;
            case "type":
                View field = findOrAction(activity, name);
                if (field instanceof SearchView) {
                    ((SearchView) field).setQuery(value, true);
                } else if (field instanceof RatingBar) {
                    ((RatingBar) field).setRating(Float.parseFloat(value));
                } else {
                    ((TextView) field).setText(value);
                }
                break;
            case "touch":
                View target = find(activity, name);
                touch(target, target.getWidth() / 2f, target.getHeight() / 2f);
                break;
            case "link":
                TextView holder = (TextView) findLink(roots(activity), arg);
                Spanned text = (Spanned) holder.getText();
                int start = text.getSpanStart(findSpan(text, arg));
                Layout layout = holder.getLayout();
                int line = layout.getLineForOffset(start);
                touch(holder, holder.getTotalPaddingLeft() + (layout.getPrimaryHorizontal(start) + layout.getPrimaryHorizontal(start + 1)) / 2,
                        holder.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f);
                break;
            case "back":
                // The back key: the window first (an expanded search box collapses), then the activity.
                activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "relaunch":
                // Every activity finishes and is destroyed, the services stop, and a new process
                // runs the application's onCreate before the launcher activity.
                for (ActivityController<? extends Activity> controller : stack) {
                    controller.get().finish();
                }
                dropFinished();
                for (ServiceController<? extends Service> service : services.values()) {
                    service.destroy();
                }
                services.clear();
                // Unlike a new process, the same Application object, its fields and the app's
                // static fields keep their values; only onCreate runs again.
                app.onCreate();
                open(launcher);
                break;
            case "menu":
                // A fresh menu filled only by the activity's own onCreateOptionsMenu and
                // onPrepareOptionsMenu: items that fragments add, which Android also asks for, are
                // left out, and the chosen item goes straight to onOptionsItemSelected, so
                // fragments never see it.
                MenuBuilder menu = new MenuBuilder(activity);
                activity.onCreateOptionsMenu(menu);
                activity.onPrepareOptionsMenu(menu);
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    // Every item with that title is selected, not only the first.
                    if (String.valueOf(item.getTitle()).equalsIgnoreCase(arg)) {
                        activity.onOptionsItemSelected(item);
                    }
                }
                break;
            case "item":
                View list = find(activity, name);
                int position = Integer.parseInt(value);
                if (list instanceof RecyclerView) {
                    ((RecyclerView) list).scrollToPosition(position);
                    Device.settle(300);
                    ((RecyclerView) list).findViewHolderForAdapterPosition(position).itemView.performClick();
                } else {
                    AdapterView<?> adapterView = (AdapterView<?>) list;
                    adapterView.setSelection(position);
                    Device.settle(300);
                    View child = adapterView.getChildAt(position - adapterView.getFirstVisiblePosition());
                    adapterView.performItemClick(child, position, adapterView.getItemIdAtPosition(position));
                }
                break;
            case "page":
                ((ViewPager) find(activity, name)).setCurrentItem(Integer.parseInt(value));
                break;
            case "swipe":
                View dragged = find(activity, name);
                boolean pull = value.equals("down");
                long time = SystemClock.uptimeMillis();
                for (int i = 0; i <= 10; i++) {
                    int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                    float x = dragged.getWidth() * (pull ? 0.5f : 0.9f - 0.08f * i);
                    float y = dragged.getHeight() * (pull ? 0.1f + 0.08f * i : 0.5f);
                    dragged.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, action, x, y, 0));
                }
                break;
            case "wait":
                Device.settle(Long.parseLong(arg));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** A finger's tap at (x, y) of the view: down, then up. */
    private static void touch(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static URLSpan findSpan(Spanned text, String linkText) {
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().trim().equalsIgnoreCase(linkText)) {
                return span;
            }
        }
        return null;
    }

    private static View findLink(List<View> roots, String linkText) {
        for (View view : views(roots)) {
            if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned
                    && findSpan((Spanned) ((TextView) view).getText(), linkText) != null) {
                return view;
            }
        }
        throw new IllegalArgumentException("no link " + linkText);
    }

    /** The shown views under the roots in tree order, those on screen first: pager pages off screen hold the same ids and texts. */
    private static List<View> views(List<View> roots) {
        List<View> all = new ArrayList<>();
        for (View root : roots) {
            collect(root, all);
        }
        List<View> onScreen = new ArrayList<>();
        List<View> offScreen = new ArrayList<>();
        for (View view : all) {
            (view.getGlobalVisibleRect(new Rect()) ? onScreen : offScreen).add(view);
        }
        onScreen.addAll(offScreen);
        return onScreen;
    }

    private static void collect(View view, List<View> all) {
        if (view.isShown()) {
            all.add(view);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), all);
            }
        }
    }

    private static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    private static View find(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        for (View view : views(roots(activity))) {
            if (view.getId() == id) {
                return view;
            }
        }
        for (View root : roots(activity)) {
            View view = root.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        throw new IllegalArgumentException("no view " + idName);
    }

    /**
     * The action view of the toolbar's menu item with that id name, expanded as a tap on the item
     * expands it; else the view with that id name.
     */
    private static View findOrAction(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        for (View view : views(roots(activity))) {
            MenuItem item = view instanceof Toolbar ? ((Toolbar) view).getMenu().findItem(id) : null;
            if (item != null && item.getActionView() != null) {
                item.expandActionView();
                return item.getActionView();
            }
        }
        return find(activity, idName);
    }

    private static View findText(List<View> roots, String text) {
        for (View view : views(roots)) {
            if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text)) {
                return view;
            }
        }
        throw new IllegalArgumentException("no text " + text);
    }
}
