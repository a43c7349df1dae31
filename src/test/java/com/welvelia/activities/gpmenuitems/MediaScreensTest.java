/*
 * Exercises photo galleries, the photo puzzle, photo capture and sharing, movie playback and
 * capture uploads against one ContentServer that serves stubs/content for the whole class. Before
 * each test, the app is installed through Menus2ScreensTest and the static and dynamic content
 * URLs and the session's server URL are pointed at that server. The application settings are then
 * parsed as at start-up, and the database is closed after each test. Tests create menu rows and
 * open screens from a BaseMenuItem dispatcher or directly with Robolectric. They read private
 * widgets by reflection and check the server's recorded requests and posts. Because the server is
 * shared, tests compare post counts with a snapshot or look at the last post rather than at fixed
 * indexes.
 */
package com.welvelia.activities.gpmenuitems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.welvelia.content.db.SystemSettings;
import com.welvelia.database.TestDatabase;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.edgellhtf.R;
import com.welvelia.model.Session;
import com.welvelia.model.TransactionItem;
import com.welvelia.standin.content.ContentServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

/** Photo galleries, the photo puzzle, photo sharing and uploads, with the sample assets of the content stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {
    /**
     * Started once before all tests and stopped once after them; nothing here clears what it
     * records between tests.
     */
    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        server.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void install() throws Exception {
        // Must run first: the settings written below go into the app this call installs.
        Menus2ScreensTest.installApp(9001);
        // The app's own settings name the content server (assets, uploads, live posts).
        SystemSettings.updateStringField("StaticContentServerURL", server.getBaseUrl());
        SystemSettings.updateStringField("DynamicContentServerURL", server.getBaseUrl());
        // As at start-up, the application settings (slide show delay, gallery size...) are parsed.
        new com.welvelia.xml.AppConfigParser(org.robolectric.RuntimeEnvironment.getApplication().getResources()
                .openRawResource(R.raw.application_settings));
        // The session holds its own server URL besides the settings rows, so it is pointed at the
        // server as well.
        Session.getInstance().settings.setServerUrl(server.getBaseUrl());
    }

    @After
    public void closeDatabase() {
        DatabaseHelper.closeDatabase();
    }

    /**
     * Inserts the menu row through Menus2ScreensTest.menuItem and returns a TransactionItem with
     * the same id, type and title, so the dispatcher sees what the database holds. Callers may set
     * options on it afterwards.
     */
    private static TransactionItem item(long id, int type, String title) {
        Menus2ScreensTest.menuItem(id, type, title, "", "");
        TransactionItem t = new TransactionItem();
        t.gpMenuItemId = id;
        t.type = type;
        t.targetTitle = title;
        return t;
    }

    /**
     * Links an image to a menu item by GPMenuItemID. seq orders the images: in the gallery test,
     * seq 1 is shown at index 0 and seq 2 at index 1.
     */
    private static void galleryImage(long id, long menuItemId, String file, String caption, int seq) {
        TableGateway.execSql("INSERT INTO CM_PHOTOGALLERYIMAGE (PhotoGalleryImageID, GPMenuItemID, ImageFN, Caption, TargetSequence) VALUES ("
                + id + ", " + menuItemId + ", '" + file + "', '" + caption + "', " + seq + ")");
    }

    /** Runs the dispatcher for the item and waits until it starts the next screen (after asset downloads). */
    private static Intent openFromMenu(TransactionItem item) throws Exception {
        final BaseMenuItem menu = Robolectric.buildActivity(BaseMenuItem.class).setup().get();
        menu.executeMenuItem(item, "Home", 0, false, false, null);
        final Intent[] next = new Intent[1];
        // Each poll consumes the next started intent, so the lambda stores it in the one-element
        // array. await ends once one exists, and only that intent is returned.
        Menus2ScreensTest.await(() -> (next[0] = shadowOf(menu).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * getDeclaredField sees only fields declared on the object's own runtime class, so asking for
     * a field inherited from a superclass throws NoSuchFieldException.
     */
    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Sends a down and an up 50 ms apart at height 200. Different x values make a horizontal
     * swipe; equal ones make a tap. For example, 100 to 300 is a 200-pixel move to the right.
     */
    private static void touch(View v, float downX, float upX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, downX, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, upX, 200, 0));
    }

    @Test
    public void galleryItemDownloadsItsPhotosAndTheSlideShowSwipesAndShares() throws Exception {
        // Both images use the sample.png the server holds, captioned Front then Back in sequence
        // order.
        galleryImage(9811, 9801, "sample.png", "Front", 1);
        galleryImage(9812, 9801, "sample.png", "Back", 2);

        // Type 29 must open PhotoGallery, and only after the dispatcher fetched sample.png, as the
        // recorded requests show.
        Intent open = openFromMenu(item(9801, 29, "Photos"));
        assertEquals(PhotoGallery.class.getName(), open.getComponent().getClassName());
        assertTrue(server.getRequests().toString(), server.getRequests().toString().contains("/sample.png"));
        PhotoGallery gallery = Robolectric.buildActivity(PhotoGallery.class, open).setup().get();
        GridView grid = (GridView) field(gallery, "gridView");
        // One grid cell per image row of the item.
        assertEquals(2, grid.getAdapter().getCount());

        // Tapping cell 1, the Back image with sequence 2, must start the slide show at index 1.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        Intent show = shadowOf(gallery).getNextStartedActivity();
        assertEquals(PhotoGallerySlideShow.class.getName(), show.getComponent().getClassName());
        assertEquals(1, show.getIntExtra("imageIndex", -1));

        PhotoGallerySlideShow slides = Robolectric.buildActivity(PhotoGallerySlideShow.class, show).setup().get();
        ViewAnimator pages = (ViewAnimator) field(slides, "slideAnimator");
        assertEquals("Back", ((TextView) pages.getCurrentView().findViewById(R.id.caption)).getText().toString());
        assertNotNull(((android.widget.ImageView) pages.getCurrentView().findViewById(R.id.pgImage)).getDrawable());

        // From index 1, a right swipe moves back to index 0, the Front photo.
        touch(pages, 100, 300); // swipe right: the previous photo
        assertEquals("Front", ((TextView) pages.getCurrentView().findViewById(R.id.caption)).getText().toString());

        // No movement counts as a tap, which shows the header and footer popups; the header
        // numbers the Front photo 1 of 2.
        touch(pages, 200, 200); // tap: header "n of m" and footer buttons
        View header = ((PopupWindow) field(slides, "headerPopup")).getContentView();
        assertEquals("1 of 2", ((TextView) header.findViewById(R.id.imgNo)).getText().toString());
        ((PopupWindow) field(slides, "footerPopup")).getContentView().findViewById(R.id.btnShare).performClick();
        // Sharing goes through a chooser, so the SEND intent is read from its EXTRA_INTENT; its
        // stream URI must name the sample.png file.
        Intent chooser = shadowOf(slides).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("sample.png"));
    }

    /**
     * Galleries come from three sources: a menu item, a guide and an object. Each image row
     * carries the current valid program id.
     */
    @Test
    public void allGalleriesListsEachGalleryByItsTitleAndOpensAnObjectsGallery() throws Exception {
        long program = Session.getInstance().getValidProgramId();
        item(9802, 29, "Sculpture garden");
        TableGateway.execSql("INSERT INTO CM_PHOTOGALLERYIMAGE (PhotoGalleryImageID, GPMenuItemID, ImageFN, ProgramID) VALUES (9821, 9802, 'sample.png', " + program + ")");
        // A guide's and an object's galleries, titled as the feeds fill them.
        assertTrue(TestDatabase.parse("<CS2Payload><Guide><ID>511</ID><TT>Highlights</TT></Guide></CS2Payload>",
                new com.welvelia.xml.GuideListParser(RuntimeEnvironment.getApplication())));
        // The parsers give guide 511 and object 810 their titles, which the list must show for
        // their galleries.
        assertTrue(TestDatabase.parse("<CS2Payload><Object><ID>810</ID><TT>Bronze Horse</TT></Object></CS2Payload>",
                new com.welvelia.xml.ObjectListParser(RuntimeEnvironment.getApplication())));
        TableGateway.execSql("INSERT INTO CM_PHOTOGALLERYIMAGE (PhotoGalleryImageID, GuideID, ImageFN, ProgramID) VALUES (9822, 511, 'sample.png', " + program + ")");
        TableGateway.execSql("INSERT INTO CM_PHOTOGALLERYIMAGE (PhotoGalleryImageID, ObjectID, ImageFN, Caption, ProgramID) VALUES (9823, 810, 'sample.png', 'Side', " + program + ")");
        // A type 58 item, opened by the list screen through its MenuItemID extra.
        item(9803, 58, "All galleries");
        final ShowAllMediaItemsMenuItem list = Robolectric.buildActivity(ShowAllMediaItemsMenuItem.class,
                new Intent().putExtra("MenuItemID", 9803L)).setup().get();
        View screen = list.getWindow().getDecorView();
        assertNotNull(Menus2ScreensTest.find(screen, TextView.class, "Sculpture garden"));
        assertNotNull(Menus2ScreensTest.find(screen, TextView.class, "Highlights"));
        // A tap on the object's row opens that object's gallery.
        touch((View) Menus2ScreensTest.find(screen, TextView.class, "Bronze Horse").getParent(), 10, 10);
        // The tap's effect may arrive later. peek waits without consuming the intent; the next
        // line then takes it.
        Menus2ScreensTest.await(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent gallery = shadowOf(list).getNextStartedActivity();
        assertEquals(PhotoGallery.class.getName(), gallery.getComponent().getClassName());
        // The object's gallery is opened with the object's title as its Title extra.
        assertEquals("Bronze Horse", gallery.getStringExtra("Title"));
    }

    @Test
    public void puzzleGameIsPlayedAndItsScorePostedOnceWhenTheUserRegistersMeanwhile() throws Exception {
        galleryImage(9821, 9802, "sample.png", "Tiles", 1);
        TransactionItem entry = item(9802, 55, "Puzzle");
        // The options are colon-separated key=value pairs naming the game, a leaderboard and the
        // registration requirement.
        entry.options = "Game=tiles:Leaderboard=Top:RegistrationRequired=YES";

        Intent open = openFromMenu(entry);
        assertEquals(PhotoPuzzle.class.getName(), open.getComponent().getClassName());
        PhotoPuzzle puzzle = Robolectric.buildActivity(PhotoPuzzle.class, open).setup().get();
        GridView grid = (GridView) field(puzzle, "gridView");
        // Tapping the first cell must start the game with that image's path.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent start = shadowOf(puzzle).getNextStartedActivity();
        assertEquals(PhotoPuzzleGame.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getStringExtra("ImagePath").endsWith("sample.png"));

        ActivityController<PhotoPuzzleGame> game = Robolectric.buildActivity(PhotoPuzzleGame.class, start).setup();
        android.widget.Button action = (android.widget.Button) field(game.get(), "actionButton");
        action.performClick(); // play: a shuffled board and the clock
        action.performClick(); // done: the placed tiles are counted
        // The result dialog's message must report the score.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("You scored"));

        // The user registers while away (through the registration dialog): the score goes out on return, once.
        int before = server.getPosts().size();
        TableGateway.execSql("UPDATE XCO_SYSTEM SET IsUserRegistered=1, FirstName='Ann' WHERE SystemID=1");
        // A pause and resume plays the part of returning from the registration dialog; resume must
        // post the pending score once.
        game.pause().resume();
        assertEquals(before + 1, server.getPosts().size());
        String post = server.getPosts().get(before);
        // The post must name the game, the image and the registered user's first name.
        assertTrue(post, post.contains("tiles") && post.contains("sample.png") && post.contains("Ann"));
        // A second return must not post the score again.
        game.pause().resume();
        assertEquals(before + 1, server.getPosts().size());
    }

    /**
     * Twenty rounds of play each check that the shuffled board is solvable, using the parity rule
     * below.
     */
    @Test
    public void everyShuffledPuzzleBoardCanBeSolved() throws Exception {
        galleryImage(9821, 9802, "sample.png", "Tiles", 1);
        PhotoPuzzle puzzle = Robolectric.buildActivity(PhotoPuzzle.class, openFromMenu(item(9802, 55, "Puzzle"))).setup().get();
        GridView grid = (GridView) field(puzzle, "gridView");
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        PhotoPuzzleGame game = Robolectric.buildActivity(PhotoPuzzleGame.class, shadowOf(puzzle).getNextStartedActivity()).setup().get();
        android.widget.Button action = (android.widget.Button) field(game, "actionButton");
        // The board width, needed to turn a cell index into a row and a column.
        int columns = (Integer) field(game, "columns");
        for (int round = 0; round < 20; round++) {
            action.performClick(); // play: a shuffled board
            @SuppressWarnings("unchecked")
            java.util.List<GridDirection> tiles = (java.util.List<GridDirection>) field(game, "tiles");
            // A sliding board can be solved exactly when the parity of its arrangement (blank
            // included) equals the parity of the blank's distance from the last cell.
            int[] piece = new int[tiles.size()];
            // Index of the cell holding the blank, the tile marked selected; it stays 0 if no tile
            // is marked.
            int blank = 0;
            // piece[i] is the solved position of the tile now in cell i, so piece is a permutation
            // of 0..n-1.
            for (int i = 0; i < piece.length; i++) {
                piece[i] = tiles.get(i).gridPosition;
                if (tiles.get(i).selected) blank = i;
            }
            // Counts the swaps that sort the permutation by putting each value at its own index. A
            // cycle of length k costs k-1 swaps, so the count's parity is the arrangement's.
            // Example: [1,2,0] becomes [2,1,0] after one swap and [0,1,2] after a second, giving 2
            // swaps, which is even.
            int swaps = 0;
            for (int i = 0; i < piece.length; i++) {
                while (piece[i] != i) {
                    int p = piece[i];
                    piece[i] = piece[p];
                    piece[p] = p;
                    swaps++;
                }
            }
            // Manhattan distance from the blank's cell to the last cell. Example: with 3 columns
            // and 9 cells and the blank at index 4, last cell 8 is at row 2, column 2 and the
            // blank at row 1, column 1. The distance is 2, so the swap count must be even.
            int last = piece.length - 1;
            int distance = Math.abs(last / columns - blank / columns) + Math.abs(last % columns - blank % columns);
            assertEquals("board " + round, distance % 2, swaps % 2);
            action.performClick(); // done
            // Each round's score dialog is dismissed, and the third click returns the game to its
            // stopped state, so the next round's first click plays again.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            action.performClick(); // back to stopped
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // decodes as a device does
    public void puzzleWhoseImageCannotBeReadClosesWithoutABoard() throws Exception {
        galleryImage(9821, 9802, "sample.png", "Tiles", 1);
        PhotoPuzzle puzzle = Robolectric.buildActivity(PhotoPuzzle.class, openFromMenu(item(9802, 55, "Puzzle"))).setup().get();
        GridView grid = (GridView) field(puzzle, "gridView");
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent start = shadowOf(puzzle).getNextStartedActivity();
        // Points the image path at a file that does not exist; the game screen must finish at once
        // instead of building a board.
        start.putExtra("ImagePath", start.getStringExtra("ImagePath") + ".missing");
        assertTrue(Robolectric.buildActivity(PhotoPuzzleGame.class, start).setup().get().isFinishing());
    }

    /**
     * Seeds a CM_MOVIE row. IsMovieDataLocal is 1 only when a local path is given, and a null
     * local path or stream becomes SQL NULL rather than a quoted string.
     */
    private static void movieRow(long id, String fileName, String local, String stream) {
        TableGateway.execSql("INSERT INTO CM_MOVIE (MovieID, OrganizationID, TargetTitle, FileName, IsMovieDataLocal, LocalMovieData, StreamURL) VALUES ("
                + id + ", " + Menus2ScreensTest.ORG + ", 'Clip', '" + fileName + "', " + (local != null ? 1 : 0) + ", "
                + (local != null ? "'" + local + "'" : "NULL") + ", " + (stream != null ? "'" + stream + "'" : "NULL") + ")");
    }

    /** Plays the movie row from a menu screen, as the movie menu item does, and returns the player screen started. */
    private static Intent playMovie(long movieId) throws Exception {
        final BaseMenuItem menu = Robolectric.buildActivity(BaseMenuItem.class).setup().get();
        menu.openMovie(movieId);
        final Intent[] next = new Intent[1];
        // Polled, since for some rows the player screen starts only after a download.
        Menus2ScreensTest.await(() -> (next[0] = shadowOf(menu).getNextStartedActivity()) != null);
        assertEquals(com.welvelia.activities.controls.XCOMediaPlayer.class.getName(), next[0].getComponent().getClassName());
        assertEquals("movie", next[0].getStringExtra("MediaType"));
        return next[0];
    }

    @Test
    public void moviePlaysTheLocalFileElseTheMediaServersStreamElseADownloadedCopy() throws Exception {
        // One row per source: 9831 has a local file, 9832 only a stream path, and 9833 a full
        // stream URL on the server.
        movieRow(9831, "intro.mp4", "/data/movies/intro.mp4", null);
        movieRow(9832, "tour1.mp4", null, "tours");
        movieRow(9833, "tiny.mp4", null, server.getBaseUrl() + "/Movie/tiny.mp4");
        // The media-on-demand server template: %p the stream path, %f the file name.
        SystemSettings.updateStringField("MediaOnDemandServerURL", server.getBaseUrl() + "/media/%p/%f.m4v");

        // A local copy is passed to the player unchanged.
        assertEquals("/data/movies/intro.mp4", playMovie(9831).getStringExtra("StreamURL"));
        // Trace: %p takes the stream "tours" and %f takes the file name without its extension,
        // "tour1", giving /media/tours/tour1.m4v.
        assertEquals(server.getBaseUrl() + "/media/tours/tour1.m4v", playMovie(9832).getStringExtra("StreamURL"));

        // The player gets a file path rather than the URL; more than 10 bytes shows the content
        // was actually saved.
        String downloaded = playMovie(9833).getStringExtra("StreamURL");
        assertTrue(downloaded, downloaded.endsWith("tiny.mp4") && new File(downloaded).length() > 10);
        // Kept as the row's local copy, so the next play needs no network.
        assertEquals(downloaded, new com.welvelia.content.db.MovieDao(9833).localMovieData);
    }

    /**
     * A 64 by 48 black RGB JPEG written with ImageIO, small but decodable, so screens that open
     * the picture can read it.
     */
    private static void writeJpeg(File f) throws Exception {
        f.getParentFile().mkdirs();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", f);
    }

    /** Opens the photo item, taps Take Photo and answers the camera with a picture in the file it asked for. */
    private static SharePhotoMenuItem takePhoto(long menuItemId) throws Exception {
        // Granted before the screen starts, so tapping Take Photo can start the camera request.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        SharePhotoMenuItem screen = Robolectric.buildActivity(SharePhotoMenuItem.class,
                new Intent().putExtra("MenuItemID", menuItemId).putExtra("PreviousTitle", "Home")).setup().get();
        // Waits for either button, since an item may first show an intro page with a Continue
        // button.
        Menus2ScreensTest.await(() -> Menus2ScreensTest.find(screen.getWindow().getDecorView(), android.widget.Button.class,
                screen.getString(R.string.strTakePhoto)) != null
                || Menus2ScreensTest.find(screen.getWindow().getDecorView(), android.widget.Button.class, "Continue") != null);
        android.widget.Button cont = Menus2ScreensTest.find(screen.getWindow().getDecorView(), android.widget.Button.class, "Continue");
        if (cont != null) cont.performClick(); // past the item's intro page
        Menus2ScreensTest.find(screen.getWindow().getDecorView(), android.widget.Button.class, screen.getString(R.string.strTakePhoto)).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera request must name an output file through EXTRA_OUTPUT.
        assertNotNull(camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT));
        // The picture is written to the screen's imagePath before the OK result arrives, as a
        // camera writing to that output would do.
        writeJpeg(new File((String) field(screen, "imagePath")));
        shadowOf(screen).receiveResult(camera.intent, android.app.Activity.RESULT_OK, new Intent());
        return screen;
    }

    /**
     * Marks system row 1 as a registered user with a first name, the same update the puzzle test
     * makes.
     */
    private static void registerUser() {
        TableGateway.execSql("UPDATE XCO_SYSTEM SET IsUserRegistered=1, FirstName='Ann' WHERE SystemID=1");
    }

    /**
     * A type 47 item. The upload URL and the active store's identifier are set before the photo is
     * taken, because both form the upload path.
     */
    @Test
    public void livePhotoIsUploadedAndPostedWithItsComment() throws Exception {
        registerUser();
        Menus2ScreensTest.menuItem(9841, 47, "Live photo", "", "");
        SystemSettings.updateStringField("UploadServerURL", server.getBaseUrl() + "/upload");
        com.welvelia.model.Store store = new com.welvelia.model.Store();
        store.storeIdentifier = "S12";
        Session.getInstance().activeStore = store;

        SharePhotoMenuItem screen = takePhoto(9841);
        ((View) field(screen, "shareButton")).performClick();
        android.widget.EditText comment = (android.widget.EditText) field(screen, "commentEditText");
        // After share, the comment box must be visible.
        assertEquals(View.VISIBLE, comment.getVisibility());
        comment.setText("Great view");
        // The done action commits the typed comment before the live-photo button sends it.
        comment.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        ((PopupWindow) field(screen, "popupWindow")).getContentView().findViewById(R.id.livePhotoBtn).performClick();

        // Runs the work the send posted to the main looper.
        ShadowLooper.idleMainLooper();
        // The PUT goes under the upload URL, then the store identifier, then a file name starting
        // lpImg_.
        assertTrue(server.getRequests().toString(), server.getRequests().toString().contains("PUT /upload/S12/lpImg_"));
        // The most recent post must carry the comment and the menu item id.
        String post = server.getPosts().get(server.getPosts().size() - 1);
        assertTrue(post, post.contains("Great view") && post.contains("9841"));
        // The success toast's text view must show the success string, and the screen then closes.
        assertEquals(screen.getString(R.string.strPhotoSentSuccess),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString());
        assertTrue(screen.isFinishing());
    }

    /**
     * A type 20 item shares without uploading: the chooser's inner SEND intent must stream the
     * photo file the screen saved.
     */
    @Test
    public void sharedPhotoGoesToTheShareChooser() throws Exception {
        Menus2ScreensTest.menuItem(9851, 20, "Share", "", "");
        SharePhotoMenuItem screen = takePhoto(9851);
        ((View) field(screen, "shareButton")).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String photo = new File((String) field(screen, "imagePath")).getName();
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/" + photo));
    }

    /**
     * A type 53 item with a user registered beforehand. After the photo, the screen must start the
     * decorating screen with the item id and the same image path.
     */
    @Test
    public void funPhotoIsSavedAndOpenedForDecoratingAndStaysOpenForARegisteredUser() throws Exception {
        registerUser();
        Menus2ScreensTest.menuItem(9861, 53, "Fun photo", "", "");
        final SharePhotoMenuItem screen = takePhoto(9861);
        final Intent[] next = new Intent[1];
        // Each poll consumes one started intent, so intents without a component are passed over
        // until the explicit start arrives.
        Menus2ScreensTest.await(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null && next[0].getComponent() != null);
        assertEquals(SharePhotoMenuItem_FunPhoto.class.getName(), next[0].getComponent().getClassName());
        assertEquals(9861L, next[0].getLongExtra("MenuItemID", 0));
        assertEquals(field(screen, "imagePath"), next[0].getStringExtra("ImageFilePath"));

        ActivityController<SharePhotoMenuItem_FunPhoto> fun = Robolectric.buildActivity(SharePhotoMenuItem_FunPhoto.class, next[0]).setup();
        // Waits until the photo has been decoded into baseBitmap before pausing.
        Menus2ScreensTest.await(() -> field(fun.get(), "baseBitmap") != null);
        // The user was registered before: coming back to the screen does not close it.
        fun.pause().resume();
        assertTrue(!fun.get().isFinishing());
    }

    @Test
    public void selectedCaptureIsUploadedWithItsInfoAndMarkedUploaded() throws Exception {
        File photo = new File(com.welvelia.utilities.CacheDirs.tempDir, "cap9881.jpg");
        writeJpeg(photo);
        // A saved photo capture that is neither uploaded nor selected.
        TableGateway.execSql("INSERT INTO CT_LIVEPHOTOMOVIECAPTURE (LivePhotoMovieCaptureID, Name, IsMovie, PhotoOrMoviePath, "
                + "Comments, SavedDateTime, Uploaded, Selected, Category) VALUES (9881, 'Cam', 0, '" + photo.getAbsolutePath()
                + "', 'Sunset', '2026-12-14 10:00:00', 0, 0, 'Views')");
        Menus2ScreensTest.menuItem(9882, 52, "My captures", ", List", ", 'ContentType=Captures'");
        // The customer id becomes part of the upload path checked below.
        Session.getInstance().customerId = 77;

        CortinaCamGallery list = Robolectric.buildActivity(CortinaCamGallery.class,
                new Intent().putExtra("MenuItemID", 9882L)).setup().get();
        View upload = (View) field(list, "uploadButton");
        // With nothing selected, the upload button starts out hidden.
        assertEquals(View.INVISIBLE, upload.getVisibility());
        // The capture's row is looked up by view id 0; clicking it selects the capture and shows
        // the upload button.
        list.findViewById(0).performClick(); // the capture's row: selected
        assertEquals(View.VISIBLE, upload.getVisibility());
        upload.performClick();
        // The upload completes later, so the test polls the row until its Uploaded column reads 1.
        Menus2ScreensTest.await(() -> "1".equals(String.valueOf(TableGateway.queryRows(
                "SELECT Uploaded FROM CT_LIVEPHOTOMOVIECAPTURE WHERE LivePhotoMovieCaptureID=9881")[0][0].value)));
        // The path is ContentServices/Upload, then the customer id, then the file name.
        assertTrue(server.getRequests().toString(), server.getRequests().contains("PUT /ContentServices/Upload/77/cap9881.jpg"));
        String post = server.getPosts().get(server.getPosts().size() - 1);
        // The last post must name the file and carry its comment.
        assertTrue(post, post.contains("cap9881.jpg") && post.contains("Sunset"));

        // Snapshot of the post count, so the second click can be shown to post nothing.
        int posted = server.getPosts().size();
        upload.performClick(); // nothing is selected or pending any more
        ShadowLooper.idleMainLooper();
        assertEquals(posted, server.getPosts().size());
        assertTrue(!list.isFinishing());
    }

    /**
     * Runs the query configured on config and collects the record titles in the order the query
     * returns them.
     */
    private static java.util.List<String> titles(MenuItemConfig config) {
        java.util.List<String> out = new java.util.ArrayList<String>();
        for (UploadRecord r : new GalleryQueryBuilder().fetchItems(org.robolectric.RuntimeEnvironment.getApplication(), config))
            out.add(r.title);
        return out;
    }

    @Test
    public void listQueryKeepsTheOrganizationsItemsWithAnyOfTheTags() {
        // Objects 9891 to 9893 belong to the session's organization and 9894 to organization 1002.
        String org = Menus2ScreensTest.ORG;
        TableGateway.execSql("INSERT INTO CMMZA_OBJECT (ObjectID, OrganizationID, TargetTitle, Tags, SortBy) VALUES "
                + "(9891, " + org + ", 'Red vase', 'red,clay', 'a'), (9892, " + org + ", 'Blue bowl', 'blue', 'b'), "
                + "(9893, " + org + ", 'Green cup', 'Green', 'c'), (9894, 1002, 'Red plate', 'red', 'd')");
        // Tags "red, green" must keep this organization's red row and its "Green" row, so matching
        // ignores case and the space after the comma. The other organization's red plate is left
        // out, as is Blue bowl, which has neither tag.
        MenuItemConfig objects = new MenuItemConfig(0, "red, green");
        GalleryQueryBuilder.applyQueryForType(objects, true);
        assertEquals(java.util.Arrays.asList("Red vase", "Green cup"), titles(objects));

        TableGateway.execSql("INSERT INTO CMMZA_ARTIST (ArtistID, OrganizationID, ArtistName) VALUES (9895, " + org + ", 'Ann Lee')");
        // With no tags given, this organization's artist must be listed by ArtistName.
        MenuItemConfig artists = new MenuItemConfig(2, null);
        GalleryQueryBuilder.applyQueryForType(artists, false);
        assertEquals(java.util.Arrays.asList("Ann Lee"), titles(artists));
    }
}
