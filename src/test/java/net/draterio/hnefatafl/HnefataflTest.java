/*
 * Drives the Hnefatafl activity through Robolectric. launch builds the activity and takes the
 * board as the first child of the content view. tap turns a cell coordinate into a touch at that
 * cell's centre, and move is two such taps. Tests that need a set position write Settings.xml
 * before launching. Assertions read the board's state string, its move count, toasts, dialogs and
 * started intents.
 */
package net.draterio.hnefatafl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.PopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.draterio.library.Instructions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * The game as its players run it: Hnefatafl is launched, its board drawn once so that the cells
 * exist, then tapped through the touch listener, its menus chosen and its dialogs answered.
 */
@RunWith(RobolectricTestRunner.class)
public class HnefataflTest {

    /**
     * The 49 cells of the 7x7 start, as the third field of getState reports them; the character
     * for cell (x, y) sits at x * 7 + y.
     */
    static final String OPENING_7 = "EEAAAEEEEEAEEEAEDDDEAAADKDAAAEDDDEAEEEAEEEEEAAAEE";
    /**
     * Both the popup and the options menu are compared with this list, so its order is part of the
     * check.
     */
    static final List<String> MENU = Arrays.asList("Reset", "About", "Settings", "State", "Undo", "Redo");

    private ActivityController<Hnefatafl> controller;
    private Hnefatafl activity;
    private CustomDrawView board;

    /**
     * setup runs the activity through create, start and resume, so the saved settings have already
     * been read by the time the board is fetched.
     */
    private void launch() {
        controller = Robolectric.buildActivity(Hnefatafl.class).setup();
        activity = controller.get();
        board = (CustomDrawView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        draw();
    }

    /** Starts the game from a saved 7x7 position, as readSettings finds it in Settings.xml. */
    private void launchWith(int moves, String cells) throws IOException {
        // The dimensions attribute and the size in the state string must agree;
        // savedStateOfAnotherSizeGivesAFreshGame shows what happens when they differ.
        writeSettings("7", "7x7;" + moves + ";" + cells + ";false;false", moves);
        launch();
    }

    private static void writeSettings(String dimensions, String state, int moves) throws IOException {
        // Mode 0 overwrites any earlier file, so each launchWith starts from exactly this
        // position.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Settings.xml", 0)) {
            out.write(("<game dimensions=\"" + dimensions + "\" moves=\"" + moves + "\" solved=\"false\" state=\""
                    + state + "\"/>").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** An empty 7x7 board with the given pieces, each a letter, x and y: "K31" is the king at (3,1). */
    private static String cells(String... pieces) {
        char[] cells = "E".repeat(49).toCharArray();
        for (String piece : pieces) {
            // Coordinates are single digits, so "K31" lands at 3 * 7 + 1 = 22; a later piece on
            // the same cell replaces an earlier one.
            cells[(piece.charAt(1) - '0') * 7 + piece.charAt(2) - '0'] = piece.charAt(0);
        }
        return new String(cells);
    }

    private String cells() {
        return board.getState().split(";")[2];
    }

    private void draw() {
        // createBitmap rejects a width or height of zero, so this needs the board to have been
        // laid out.
        board.draw(new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private int cellSize() {
        // Cells are square and fit the shorter side. A 700 by 1000 board at dimension 7 gives
        // cells of 100.
        return Math.min(board.getWidth(), board.getHeight()) / board.getDimensions();
    }

    private void touch(int x, int y) {
        draw();
        // One ACTION_DOWN and no ACTION_UP makes up a whole tap for the board's touch handling.
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** Taps the centre of cell (x, y). */
    private void tap(int x, int y) {
        int size = cellSize();
        int dimension = board.getDimensions();
        // The grid is centred, so half the spare width and height is added first. With a 720-wide
        // board and cells of 102, the grid is 714 wide and the margin is 3, so column 1's centre
        // is at 3 + 102 + 51 = 156.
        touch((board.getWidth() - size * dimension) / 2 + size * x + size / 2,
                (board.getHeight() - size * dimension) / 2 + size * y + size / 2);
    }

    private void move(int fromX, int fromY, int toX, int toY) {
        // The first tap lifts the piece and the second puts it down on the target.
        tap(fromX, fromY);
        tap(toX, toY);
    }

    /** Taps a corner button in the top row; offset counts cells in from the left or right edge. */
    private void tapTopButton(boolean left, double offset) {
        int size = cellSize();
        // The tap lands half a cell past offset cells from the edge, in the middle of the top row.
        // On the right it is mirrored from width - 1: offset 1.5 with cells of 100 taps 200 pixels
        // from the left, or width - 201.
        int x = (int) (offset * size) + size / 2;
        touch(left ? x : board.getWidth() - 1 - x, size / 2);
    }

    private void tapUndo() {
        tapTopButton(true, 1.5);
    }

    private void tapRedo() {
        tapTopButton(false, 1.5);
    }

    private void choose(int itemId) {
        // The tests use these ids: 2 resets, 4 opens the size dialog, 6 the State dialog, 7 undoes
        // and 8 redoes.
        shadowOf(activity).clickMenuItem(itemId);
    }

    /** The status line, as the State dialog shows it. */
    private String statusLine() {
        draw();
        choose(6);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsOpeningAndInstructions() {
        // The static flag outlives a single activity, so it is cleared to make this launch one
        // that opens the instructions.
        ReflectionHelpers.setStaticField(Hnefatafl.class, "sAlreadyShown", false);
        launch();

        // With no Settings.xml written, the game starts at the opening with 0 moves and both
        // trailing flags false.
        assertEquals("7x7;0;" + OPENING_7 + ";false;false", board.getState());
        assertEquals("Move 1, attackers to play, 16 attackers left", statusLine());
        assertEquals(Instructions.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void instructionsButtonsReturnToTheGame() {
        // The Play button finishes the instructions activity. The logo button also finishes it,
        // and starts a browser view intent as well.
        Instructions instructions = Robolectric.setupActivity(Instructions.class);
        instructions.findViewById(net.draterio.library.R.id.play).performClick();
        assertTrue(instructions.isFinishing());

        instructions = Robolectric.setupActivity(Instructions.class);
        View gamesBy = instructions.findViewById(net.draterio.library.R.id.gamesbywah);
        assertEquals(R.drawable.logo, shadowOf(gamesBy.getBackground()).getCreatedFromResId());
        gamesBy.performClick();
        assertTrue(instructions.isFinishing());
        Intent browse = shadowOf(instructions).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://www.studio.example", browse.getDataString());
    }

    @Test
    public void pieceMovesAndTurnPasses() {
        launch();
        // Moves the attacker at (1,3) two cells along its column to (1,5).
        move(1, 3, 1, 5);

        assertEquals(1, board.getMoves());
        // Only the x = 1 column, characters 7 to 13, changes: its piece moves from character 3 to
        // character 5 of that column.
        assertEquals(OPENING_7.substring(0, 7) + "EEEEEAE" + OPENING_7.substring(14), cells());
        // One move number covers an attackers' move and the defenders' reply: counts 0 and 1 both
        // show Move 1, and 2 shows Move 2.
        assertEquals("Move 1, defenders to play, 16 attackers left", statusLine());
    }

    @Test
    public void movesFollowTurnsAndStraightLines() {
        launch();
        // a defender may not open the game
        move(2, 2, 1, 2);
        assertEquals(OPENING_7, cells());
        // blocked by the defender at (2,2), then a diagonal tap: the attacker stays lifted
        tap(0, 2);
        tap(3, 2);
        tap(1, 5);
        assertEquals(0, board.getMoves());
        // The lifted attacker still moves, because the blocked and diagonal targets did not put it
        // down; it steps from (0,2) to (0,1).
        tap(0, 1);
        assertEquals(1, board.getMoves());
        assertEquals("EAEAAEE", cells().substring(0, 7));
        // now the attackers may not move
        move(1, 3, 1, 5);
        assertEquals(1, board.getMoves());
        // a second tap on the start cell drops the piece back
        tap(2, 2);
        tap(2, 2);
        // With nothing lifted, a tap on the empty cell (1,2) moves nothing.
        tap(1, 2);
        assertEquals(1, board.getMoves());
        move(2, 2, 1, 2);
        assertEquals(2, board.getMoves());
    }

    @Test
    public void throneAndRefugesAreTheKings() throws IOException {
        // The attackers are to play, since the move count is even.
        launchWith(0, cells("K31", "A03", "A36"));
        String reserved = activity.getString(R.string.reserved);

        // Corner (0,0) is a refuge, so an attacker may not stop there.
        move(0, 3, 0, 0);
        assertEquals(reserved, ShadowToast.getTextOfLatestToast());
        // a refused piece is put down, so the next tap lifts another
        ShadowToast.reset();
        // The route from (3,6) up to the empty throne at (3,3) is clear, yet the move is refused
        // because of where it ends.
        move(3, 6, 3, 3);
        assertEquals(reserved, ShadowToast.getTextOfLatestToast());
        assertEquals(cells("K31", "A03", "A36"), cells());

        // The attacker stops beside the throne, and then the king passes through (3,2) onto it.
        move(3, 6, 3, 4);
        move(3, 1, 3, 3);
        assertEquals(2, board.getMoves());
        assertEquals(cells("K33", "A03", "A34"), cells());
    }

    @Test
    public void defendersTakeAttackersAndWinWithTheLast() throws IOException {
        // An odd move count puts the defenders on turn.
        launchWith(1, cells("K11", "D40", "D62", "A41", "A56", "D65"));

        // The attacker at (4,1) is now held between the defenders at (4,0) and (4,2) and is
        // removed.
        move(6, 2, 4, 2);
        assertEquals(cells("K11", "D40", "D42", "A56", "D65"), cells());
        assertEquals("Move 2, attackers to play, 1 attackers left", statusLine());

        move(5, 6, 5, 5);
        // The attacker at (5,5) now sits between the defenders at (4,5) and (6,5); taking the last
        // attacker ends the game.
        move(4, 2, 4, 5);
        assertEquals(cells("K11", "D40", "D45", "D65"), cells());
        assertEquals("The defenders have won", ShadowToast.getTextOfLatestToast());
        assertEquals("The defenders have won", statusLine());
    }

    @Test
    public void attackersTakeAgainstTheirOwnThroneAndRefugeButNotTheEdge() throws IOException {
        launchWith(0, cells("K51", "A65", "D34", "D25", "A15", "D36", "D10", "A22"));
        // Landing at (3,5) takes two defenders: (3,4) against the empty throne and (2,5) against
        // the attacker at (1,5). The defender at (3,6) survives because the board edge does not
        // count.
        move(6, 5, 3, 5);
        assertEquals(cells("K51", "A35", "A15", "D36", "D10", "A22"), cells());
        move(5, 1, 5, 2);
        // The defender at (1,0) is taken between the attacker at (2,0) and the refuge at (0,0).
        move(2, 2, 2, 0);
        assertEquals(cells("K52", "A35", "A15", "D36", "A20"), cells());

        // the king on his throne counts against defenders
        launchWith(0, cells("K33", "D34", "A65"));
        move(6, 5, 3, 5);
        assertEquals(cells("K33", "A35"), cells());
    }

    @Test
    public void kingIsTakenOnlyWhenEnclosedOnFourSidesAwayFromTheEdge() throws IOException {
        launchWith(0, cells("K32", "A22", "A62", "A30", "D55"));
        // The king at (3,2) is flanked on two sides only, so the game goes on.
        move(6, 2, 4, 2);
        assertFalse(board.getSolved());
        move(5, 5, 5, 6);
        // The king now has attackers at (2,2), (4,2) and (3,1), and the throne at (3,3) below him.
        move(3, 0, 3, 1);
        assertTrue(board.getSolved());
        assertEquals("The attackers have won", ShadowToast.getTextOfLatestToast());
        assertEquals("The attackers have won", statusLine());

        launchWith(0, cells("K03", "A04", "A13", "A22"));
        // On the edge the king has attackers on three sides and the board edge on the fourth, and
        // he is not taken.
        move(2, 2, 0, 2);
        assertEquals(cells("K03", "A02", "A04", "A13"), cells());
        assertFalse(board.getSolved());
    }

    @Test
    public void kingOnARefugeEndsTheGameButNotTheButtons() throws IOException {
        // The defenders are to play, and the king is one step from the refuge at (0,6).
        launchWith(1, cells("K05", "A44"));
        move(0, 5, 0, 6);
        assertEquals("The defenders have won", ShadowToast.getTextOfLatestToast());
        assertEquals("The defenders have won", statusLine());

        // Once the game is won, pieces no longer move, but the undo button still steps back to the
        // position before the winning move.
        move(4, 4, 4, 6);
        assertEquals(cells("K06", "A44"), cells());
        tapUndo();
        assertEquals(1, board.getMoves());
        assertEquals(cells("K05", "A44"), cells());
    }

    @Test
    public void undoAndRedoStepThroughTheMoves() {
        launch();
        move(1, 3, 1, 5);
        String afterMove = cells();

        tapUndo();
        assertEquals(0, board.getMoves());
        assertEquals(OPENING_7, cells());
        tapRedo();
        assertEquals(1, board.getMoves());
        assertEquals(afterMove, cells());

        // Menu items 7 and 8 do what the undo and redo buttons do.
        choose(7);
        assertEquals(OPENING_7, cells());
        choose(8);
        assertEquals(afterMove, cells());
        // the defenders are to move again after a redo
        move(2, 2, 1, 2);
        assertEquals(2, board.getMoves());
    }

    @Test
    public void menusHoldTheSixChoices() {
        launch();
        // Offset 0 on the right is the menu button.
        tapTopButton(false, 0);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(MENU, titles(popup.getMenu()));
        assertEquals(MENU, titles(shadowOf(activity).getOptionsMenu()));

        // Item 3 of the popup opens the instructions.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(3));
        assertEquals(Instructions.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void resetStartsAgainAndClearsTheSave() throws IOException {
        launch();
        move(1, 3, 1, 5);
        // Reset also rewrites the save: the moves attribute goes to 0 and the state attribute is
        // removed.
        choose(2);
        assertEquals(0, board.getMoves());
        assertEquals(OPENING_7, cells());
        String saved = Files.readString(new File(activity.getFilesDir(), "Settings.xml").toPath());
        assertTrue(saved.contains("moves=\"0\""));
        assertFalse(saved.contains("state="));
    }

    @Test
    public void settingsRestartAtTheChosenSize() {
        launch();
        choose(4);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("7x7", "9x9", "11x11"), Arrays.asList(dialog.getItems()).stream().map(Object::toString).toList());
        // Item 2 of the size dialog is 11x11.
        dialog.clickOnItem(2);

        assertEquals(11, board.getDimensions());
        draw();
        String cells = cells();
        assertEquals(121, cells.length());
        // The king stands on the centre cell, 5 * 11 + 5 = 60.
        assertEquals('K', cells.charAt(5 * 11 + 5));
        assertEquals(24, cells.chars().filter(c -> c == 'A').count());
        assertEquals(12, cells.chars().filter(c -> c == 'D').count());
    }

    @Test
    public void homeOpensTheBoardGamesPage() {
        launch();
        // Offset 0 on the left is the home button, which starts a browser view intent.
        tapTopButton(true, 0);
        Intent browse = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://www.boardgames.example", browse.getDataString());
    }

    @Test
    public void gameAndHistoryCarryOnAfterLeaving() {
        launch();
        choose(4);
        // The game switches to 9x9, so the moves below use that board.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        String opening = cells();
        move(3, 0, 1, 0);
        String afterFirst = cells();
        move(2, 4, 2, 1);
        String afterSecond = cells();
        move(5, 0, 7, 0);
        String afterThird = cells();
        // After the undo there are 2 moves, with the third move on the redo stack; the relaunch
        // below shows that the position, the count and both stacks all survive the activity being
        // destroyed.
        tapUndo();
        controller.pause().stop().destroy();

        launch();
        assertEquals(9, board.getDimensions());
        assertEquals(2, board.getMoves());
        assertEquals(afterSecond, cells());
        tapRedo();
        assertEquals(afterThird, cells());
        tapUndo();
        tapUndo();
        assertEquals(1, board.getMoves());
        assertEquals(afterFirst, cells());
        tapUndo();
        assertEquals(opening, cells());
    }

    @Test
    public void savedStateOfAnotherSizeGivesAFreshGame() throws IOException {
        // The state describes a 7x7 board while the dimensions attribute asks for 9.
        String state = "7x7;0;" + OPENING_7 + ";false;false";
        writeSettings("9", state, 0);
        launch();
        // The rejected state is named in a toast, and a fresh 9x9 game is started in its place.
        assertEquals("'" + state + "' not in expected format (9)", ShadowToast.getTextOfLatestToast());
        assertTrue(board.getState().startsWith("9x9;0;"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void fullScreenAndClearOfRoundedCorners() {
        launch();
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Only the two hiding flags are checked out of the visibility bits; the sticky flag is
        // masked away.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                flags & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));

        // Only the top-left and bottom-right corners are reported, with radii 30 and 20. The
        // missing corners count as 0, so the margins become 30 and 20.
        board.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setRoundedCorner(RoundedCorner.POSITION_TOP_LEFT, new RoundedCorner(RoundedCorner.POSITION_TOP_LEFT, 30, 30, 30))
                .setRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT, new RoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT, 20, 290, 384))
                .build());
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) board.getLayoutParams();
        assertEquals(30, params.topMargin);
        assertEquals(20, params.bottomMargin);
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void optionsMenuOpensOnExtraLargeScreens() {
        launch();
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        int before = windows.getViews().size();
        activity.openOptionsMenu();
        // Opening the menu posts work to the main looper, so the looper is idled before the
        // windows are counted.
        shadowOf(Looper.getMainLooper()).idle();

        // The menu appears as one extra window on the window manager.
        assertEquals(before + 1, windows.getViews().size());
        assertEquals(Configuration.SCREENLAYOUT_SIZE_XLARGE,
                activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
    }
}
