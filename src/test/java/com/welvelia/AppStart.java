/*
 * Drives the whole app under Robolectric with no device. It starts the local content and API
 * servers, re-runs the application's start-up and launches Main, then steps from screen to screen
 * as Android would, keeping the started activities on a stack. follow is the core loop: it idles
 * the main looper, builds each activity the app starts and returns to the one below when a screen
 * finishes. show prints and renders the screen reached, and the optional menuItem steps are then
 * applied in order, each followed by another follow.
 */
package com.welvelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.activities.intropages.WelcomePage;
import com.welvelia.edgellhtf.R;
import com.welvelia.standin.api.ApiStandInServer;
import com.welvelia.standin.content.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (not a test of the suite; its name does not match surefire's *Test pattern):
 *
 * <pre>
 * mvn -B test -Dtest=AppStart [-DmenuItem=&lt;menu item id&gt;[,&lt;id&gt;...]] [-Dlog=1] [-Dsurefire.failIfNoSpecifiedTests=false]
 * </pre>
 *
 * Starts the content server stand-in on 127.0.0.1:8765 (application_settings' hostURL) serving stubs/content and
 * the REST API stand-in on 127.0.0.1:8766 (the account service that the sample organization's ZURL names; it also
 * answers the content server's /ContentServices/RatnerCo* calls), launches Main with the manifest application
 * XCOApplication, runs the loopers until the sync is done, follows the started activities (tapping past the welcome
 * page's popup straight to the tabs, as a visitor does) to the screen reached, prints that screen's visible texts
 * and saves it as target/screen.png.
 * Given a menu item id, it then opens that item through the screen's own dispatcher (executeMenuItem) and shows
 * the screen it opens (target/screen-menuitem.png); given several, it opens each from the screen the one before opened.
 * A step "tap:&lt;text&gt;" taps the view showing that text, "type:[&lt;field hint&gt;=]&lt;text&gt;" types into the (first or named)
 * text field and presses the keyboard's Done; a screen that finishes gives way to the one below it.
 * With -Dlog=1 the app's log is printed as well. The tab bar icons are read with BitmapFactory.decodeFile,
 * which under native graphics needs the test JVM started with --add-opens java.base/java.io=ALL-UNNAMED.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp") // the display it draws (480x800 px at mdpi), so the app lays itself out for it
public class AppStart {
	private static final int PORT = 8765;
	private static final int API_PORT = 8766;

	@Test
	public void start() throws Exception {
		// Any value of the log property, even an empty one, turns on the app's log output; only
		// its absence leaves it off.
		if (System.getProperty("log") != null) {
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
		ApiStandInServer api = new ApiStandInServer(API_PORT);
		api.start();
		ContentServer server = new ContentServer(new File("stubs/content"));
		// The API server is handed to the content server, and both start before the application so
		// its first requests are answered. The finally block stops both even when a step throws.
		server.setRatnerCo(api);
		server.start(PORT);
		try {
			startApplication();
			@SuppressWarnings("unchecked")
			Class<Activity> main = (Class<Activity>) Class.forName("com.welvelia.edgellhtf.Main");
			// Main becomes the bottom of the screens stack, and every later step starts from the
			// activity that follow returns.
			screens.push(Robolectric.buildActivity(main).setup());
			Activity activity = screens.peek().get();
			// Ninety seconds leave room for the first sync; each later step gets thirty.
			activity = follow(activity, 90);
			show(activity, "target/screen.png");
			String menuItem = System.getProperty("menuItem");
			if (menuItem != null && menuItem.length() > 0) {
				// several ids (e.g. a program switch, then an item of that program) are opened in turn
				for (String step : menuItem.split(",")) {
					if (step.startsWith("tap:")) {
						tap(activity, step.substring(4));
					} else if (step.startsWith("type:")) {
						type(activity, step.substring(5));
					} else {
						openMenuItem(activity, Long.parseLong(step.trim()));
					}
					activity = follow(activity, 30);
				}
				show(activity, "target/screen-menuitem.png");
			}
			System.out.println("Requests served: " + server.getRequests().size());
		} finally {
			server.stop();
			api.stop();
		}
	}

	/**
	 * The welcome page, tapped through as a visitor does: once its popup is up, the button that goes straight to
	 * the tabs (the page has set up the organization's account service by then).
	 */
	public static void passWelcomePage(Activity welcome) {
		android.widget.PopupWindow popup = null;
		// Polls up to 40 times, idling the main looper 250 ms each time, so the popup gets about
		// ten seconds of looper time to appear. If it never shows, nothing is tapped and follow
		// carries on from the welcome page.
		for (int i = 0; i < 40 && (popup == null || !popup.isShowing()); i++) {
			ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
			popup = shadowOf(welcome.getApplication()).getLatestPopupWindow();
		}
		if (popup != null && popup.isShowing()) {
			// The button's label is printed and then it is clicked. The looper is idled once more
			// so the click's work runs before follow resumes.
			System.out.println("Welcome page: tapping \"" + ((TextView) popup.getContentView().findViewById(R.id.secondbtn)).getText() + "\"");
			popup.getContentView().findViewById(R.id.secondbtn).performClick();
			ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Robolectric creates the manifest application before the test runs, with external storage "removed", so
	 * XCOApplication stops before its set-up; with storage mounted and a device id its set-up is run again (its
	 * packageName guard cleared first).
	 */
	public static void startApplication() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a device has an id (ANDROID_ID), which start-up reads into the device identifier the requests carry
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		// set(null, null) works because packageName is static: the first null is the absent
		// instance and the second is the new value.
		Class.forName("com.welvelia.edgellhtf.XCOApplication").getField("packageName").set(null, null);
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** The screens started, the latest on top. */
	private static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

	/**
	 * Runs the loopers and follows each started activity until no new one starts within the time given; when the
	 * screen finishes, the one below it shows again (resumed).
	 */
	private static Activity follow(Activity current, int seconds) throws Exception {
		// A wall-clock deadline. Each pass advances the looper by 250 ms and sleeps 50 ms of real
		// time, so work on other threads can progress.
		long end = System.currentTimeMillis() + seconds * 1000L;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Thread.sleep(50);
			// The current activity's started intents are checked first, then the application's, so
			// starts from either context are caught.
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next == null) {
				next = shadowOf(current.getApplication()).getNextStartedActivity();
			}
			if (next != null && next.getComponent() != null) {
				Class<?> cls = Class.forName(next.getComponent().getClassName());
				System.out.println("Started: " + cls.getName());
				@SuppressWarnings("unchecked")
				ActivityController<Activity> screen = Robolectric.buildActivity((Class<Activity>) cls, next).setup();
				screens.push(screen);
				Activity started = screen.get();
				if (started instanceof WelcomePage) {
					passWelcomePage(started);
				}
				current = started;
				quietSince = System.currentTimeMillis();
			} else if (current.isFinishing() && screens.stream().anyMatch(screen -> !screen.get().isFinishing())) {
				while (screens.peek().get().isFinishing()) {
					screens.pop();
				}
				current = screens.peek().pause().resume().get();
				System.out.println("Back to: " + current.getClass().getName());
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > 8000 && !current.isFinishing() && !syncing(current)) {
				break;
			}
		}
		return current;
	}

	/** Main is still syncing while it has not marked its data loaded (its field dataLoaded). */
	private static boolean syncing(Activity activity) throws Exception {
		// Only Main is checked, and any other screen counts as not syncing. The field is read by
		// reflection with setAccessible, so its access level does not matter.
		if (!activity.getClass().getName().equals("com.welvelia.edgellhtf.Main")) {
			return false;
		}
		java.lang.reflect.Field loaded = activity.getClass().getDeclaredField("dataLoaded");
		loaded.setAccessible(true);
		return !loaded.getBoolean(activity);
	}

	/** Opens a menu item through the activity's executeMenuItem (BaseMenuItem), read from the database by id. */
	private static void openMenuItem(Activity activity, long id) throws Exception {
		Class<?> itemClass = Class.forName("com.welvelia.content.db.GpMenuItem");
		// GpMenuItem is built from the id alone, and executeMenuItem is found by name and a count
		// of six parameters, so neither class is referenced at compile time. The arguments after
		// the item are an empty string, 0, false, false and null.
		Object item = itemClass.getConstructor(long.class).newInstance(id);
		for (Method m : activity.getClass().getMethods()) {
			if (m.getName().equals("executeMenuItem") && m.getParameterTypes().length == 6) {
				System.out.println("Opening menu item " + id);
				m.invoke(activity, item, "", 0, false, false, null);
				return;
			}
		}
		System.out.println(activity.getClass().getName() + " has no executeMenuItem; menu item " + id + " not opened");
	}

	/** Taps the view showing the text (the clickable view holding it), as a finger does. */
	private static void tap(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text, false);
		// Climbs from the matched text view through its parents to the first clickable one; for
		// example, a label inside a clickable row clicks the row. If none is clickable, only a
		// note is printed.
		while (view != null && !view.isClickable()) {
			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		}
		System.out.println("Tapping \"" + text + "\"" + (view == null ? ": not on the screen" : ""));
		if (view != null) {
			view.performClick();
		}
	}

	/** Types into the text field (the first, or the one with the hint given before "=") and presses Done. */
	private static void type(Activity activity, String step) {
		// Without "=" the whole step is the text and the first field is used, because indexOf
		// returns -1 and substring(0) keeps everything. Only the first "=" splits, so the text
		// itself may contain more.
		String hint = step.contains("=") ? step.substring(0, step.indexOf('=')) : null;
		String text = step.substring(step.indexOf('=') + 1);
		android.widget.EditText field = (android.widget.EditText) find(activity.getWindow().getDecorView(), hint, true);
		System.out.println("Typing \"" + text + "\"" + (field == null ? ": no text field" : ""));
		if (field != null) {
			field.setText(text);
			// The Done action is sent to the field itself, which hands it to any editor-action
			// listener the screen has set.
			field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		}
	}

	/** The visible view showing the text, or the text field with the hint (any field when hint is null). */
	private static View find(View view, String text, boolean field) {
		// Hidden or gone views are skipped together with their children. The search is depth-first
		// in child order, so the first match in layout order wins.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// A text view matches only when its trimmed text equals the step's text exactly, case
		// included.
		if (field ? view instanceof android.widget.EditText && (text == null || text.equals(String.valueOf(((TextView) view).getHint())))
				: view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text, field);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The dialog printed with the last screen shown. */
	private static android.app.AlertDialog shownDialog;

	private static void show(Activity activity, String png) throws Exception {
		System.out.println("Screen: " + activity.getClass().getName());
		if (org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		}
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing() && dialog != shownDialog) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		}
		shownDialog = dialog;
		View root = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		for (String t : texts) {
			System.out.println("  " + t);
		}
		// Measured and laid out at exactly 480 by 800 px, the size the qualifiers set. The canvas
		// is filled white first, so transparent areas come out white in the PNG.
		int w = 480, h = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		File out = new File(png);
		// Creates the target directory if it is missing; the PNG is written at full quality and
		// replaces any earlier file.
		out.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(out);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		System.out.println("Saved " + out.getAbsolutePath());
	}

	/**
	 * Uses the same visibility rule as find, skipping hidden subtrees. Texts are collected
	 * trimmed, in layout order, with blank ones left out.
	 */
	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence t = ((TextView) view).getText();
			if (t != null && t.toString().trim().length() > 0) {
				texts.add(t.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
