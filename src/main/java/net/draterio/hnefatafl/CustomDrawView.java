/*
 * Runs a Hnefatafl board game inside a view. The grid is sized by mDimension, which settings()
 * sets to 7, 9 or 11. Pieces are stored as shared bitmaps in mPieceLocations, and their screen
 * rectangles in mBoardLocations are computed on the first draw after start(). touchedAt lifts a
 * piece on one tap and moves it on a second tap, then applies captures and win checks and records
 * the new position with the undo/redo base class as a text snapshot from getState. setState parses
 * such a snapshot back into the grid. onDraw paints the board, the corner controls and a status
 * line, the line twice and turned 180 degrees for players facing each other.
 */
package net.draterio.hnefatafl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.StringTokenizer;

import net.draterio.library.UndoRedoView;

public class CustomDrawView extends UndoRedoView {

    private static final String TAG = "net.draterio.hnefatafl";
    /**
     * Background colour painted over the whole view on each frame by drawBackground.
     */
    private int mWindowColour;
    private Paint mTextPaint;
    /**
     * True until the first onDraw, which then calls start(); setState clears it so that a restored
     * snapshot is not replaced by a fresh setup.
     */
    private boolean mNewGame = true;
    /**
     * Set once either side has won; while true, getBoardPosition ignores board taps and the status
     * line shows the winner.
     */
    private boolean mSolved;
    /**
     * When mSolved is true, tells a king capture (win for R.string.attackers) apart from a win for
     * the defenders.
     */
    private boolean mKingGone;
    /**
     * Status text rebuilt on each onDraw and reused by gameState().
     */
    private String mGameState;
    /**
     * Number of mAttacker pieces on the board. start() sets it and setState recounts it; each
     * capture of such a piece lowers it, and reaching zero ends the game for the defenders.
     */
    private int mAttackerCount;

    /**
     * Pixel rectangle of each cell, indexed [x][y]; start() sets it to null so drawBackground lays
     * out cells again for the current mDimension.
     */
    private Rect[][] mBoardLocations;
    /**
     * Board contents indexed [x][y], each one of the shared piece bitmaps or null. Piece kinds are
     * told apart with equals against mAttacker, mDefender and mKing, so cells must hold those same
     * objects.
     */
    private Bitmap[][] mPieceLocations;
    private int mPieceSize;
    private float mTextHeight;
    /**
     * Margin above the board; when it is smaller than the text height, the status line has no room
     * above or below and is drawn turned 90 degrees.
     */
    private int mStartY;
    private Point mTextLocation;
    /**
     * Each control has two hit rectangles: index 0 on the top edge, drawn turned 180 degrees for
     * the player opposite, and index 1 on the bottom edge.
     */
    private Rect[] mMenuSelectors;
    private Rect[] mUndoSelectors;
    private Rect[] mRedoSelectors;
    private Rect[] mHomeSelectors;

    private Bitmap mAttacker;
    private Bitmap mDefender;
    private Bitmap mKing;
    private Bitmap mThrone;
    private Bitmap mRefuge;
    private Bitmap mMenuSelector;
    private Bitmap mUndoSelector;
    private Bitmap mRedoSelector;
    private Bitmap mHomeSelector;
    /**
     * State of a lifted piece: its cell rectangle, its grid cell, the pixel corner it is drawn at
     * and its bitmap; all are null when nothing is selected.
     */
    private Rect mSelectedRect;
    private Point mSelectedPosition;
    private Point mSelectedLocation;
    private Bitmap mSelectedPiece;

    /*
     * Hnefatafl context
     */
    private Hnefatafl mContext;
    /**
     * Cells per side; the throne is the centre cell, found by integer halving.
     */
    private int mDimension = 7;

    public CustomDrawView(Context context) {
        super(context);
        init(context);
    }

    public CustomDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @SuppressWarnings({"deprecation"})
    private void init(Context context) {

        // The hosting context must be a Hnefatafl activity, which supplies the popup menu and
        // dialog builders; the cast throws otherwise.
        mContext = (Hnefatafl) context;

        mTextPaint = new Paint();
        mWindowColour = Color.argb(255, 0xCF, 0x67, 0x04);

        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias(true);

        // Each bitmap is decoded once and shared by every cell holding that kind of piece, which
        // the equals comparisons throughout depend on.
        mAttacker = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.lion);
        mDefender = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.longman);
        mKing = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bishop);
        mThrone = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.throne);
        mRefuge = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.refuge);
        mMenuSelector = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.menu);
        mHomeSelector = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.home);
        mRedoSelector = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.redo);
        mUndoSelector = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.undo);
    }

    /**
     * Passes to View.performClick so that click listeners and accessibility events still run, and
     * reports the click as handled.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Uses a two-tap model and acts only on ACTION_DOWN. The first tap lifts a piece of the side
     * to move. A second tap on the same cell puts it back; a tap in the same row or column moves
     * it if the path is clear; any other cell is ignored and the piece stays lifted.
     * getBoardPosition consumes taps on controls by returning null. Any exception is logged and
     * the touch is dropped.
     */
    public void touchedAt(int action, Point position) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                try {
                    if (mSelectedPosition == null) {
                        mSelectedPosition = getBoardPosition(position);
                        if (mSelectedPosition == null) {
                            return;
                        }
                        mSelectedPiece = mPieceLocations[mSelectedPosition.x][mSelectedPosition.y];
                        if (mSelectedPiece == null) {
                            mSelectedPosition = null;
                            return;
                        }
                        // An even move count is the mAttacker side's turn, and an odd count
                        // belongs to the defenders and the king. For example, after three moves
                        // only a defender or the king can be lifted.
                        if (getMoves() % 2 == 1) {
                            if (mSelectedPiece.equals(mAttacker)) {
                                mSelectedPosition = null;
                                mSelectedPiece = null;
                                return;
                            }
                        } else {
                            if (!mSelectedPiece.equals(mAttacker)) {
                                mSelectedPosition = null;
                                mSelectedPiece = null;
                                return;
                            }
                        }
                        // The lifted piece leaves the grid so drawPieces draws it only once,
                        // enlarged, at mSelectedLocation; getState still reports it at its origin.
                        mPieceLocations[mSelectedPosition.x][mSelectedPosition.y] = null;
                        mSelectedRect = mBoardLocations[mSelectedPosition.x][mSelectedPosition.y];
                        mSelectedLocation = new Point(mSelectedRect.left, mSelectedRect.top);
                    } else {
                        Point boardPosition = getBoardPosition(position);
                        if (boardPosition == null) {
                            return;
                        }
                        if (boardPosition.equals(mSelectedPosition)) {
                            mPieceLocations[mSelectedPosition.x][mSelectedPosition.y] = mSelectedPiece;
                            mSelectedPiece = null;
                            mSelectedRect = null;
                            mSelectedLocation = null;
                            mSelectedPosition = null;
                            return;
                        }
                        // Pieces move only along a row or column. The unit step points from the
                        // origin toward the target; for example, from (1,3) to (1,0) it gives dx 0
                        // and dy -1.
                        if (boardPosition.x == mSelectedPosition.x || boardPosition.y == mSelectedPosition.y) {
                            int cell_x = mSelectedPosition.x;
                            int cell_y = mSelectedPosition.y;

                            int dx;
                            int dy;

                            if (boardPosition.x == mSelectedPosition.x) {
                                dx = 0;
                                dy = (boardPosition.y > mSelectedPosition.y) ? 1 : -1;
                            } else {
                                dx = (boardPosition.x > mSelectedPosition.x) ? 1 : -1;
                                dy = 0;
                            }

                            // walk towards the target until it is reached or a piece blocks the path
                            do {
                                // Only the king may stop on the throne or a refuge; any other
                                // piece is put back and deselected. Reserved cells that are merely
                                // passed over are not checked.
                                if (boardPosition.x == cell_x && boardPosition.y == cell_y) {
                                    if (!mKing.equals(mSelectedPiece) && reservedForKing(boardPosition)) {
                                        mPieceLocations[mSelectedPosition.x][mSelectedPosition.y] = mSelectedPiece;
                                        Toast.makeText(mContext, getResources().getString(R.string.reserved), Toast.LENGTH_LONG).show();
                                        unselect();
                                        return;
                                    } else {
                                        // The move counter advances before checkResult and before
                                        // the snapshot is taken, so the recorded state carries the
                                        // new count and therefore the new side to move.
                                        mPieceLocations[boardPosition.x][boardPosition.y] = mSelectedPiece;
                                        mPieceLocations[mSelectedPosition.x][mSelectedPosition.y] = null;
                                        makeMove();
                                        checkResult(boardPosition);
                                        unselect();
                                        setCurrentState(getState());
                                        break;
                                    }
                                }
                                // Steps one cell at a time. The loop condition stops at the first
                                // occupied cell and leaves the piece lifted when the path is
                                // blocked. The target lies on the same line and on the board, so
                                // stepping never leaves the grid before reaching it.
                                cell_x += dx;
                                cell_y += dy;
                            }
                            while (mPieceLocations[cell_x][cell_y] == null);
                        } else
                            return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, Objects.requireNonNull(e.getLocalizedMessage()));
                }
            default:
                break;
        }
    }

    /**
     * Clears only the selection fields and leaves the grid untouched, so callers first place or
     * restore the piece themselves.
     */
    private void unselect() {
        mSelectedPiece = null;
        mSelectedPosition = null;
        mSelectedRect = null;
        mSelectedLocation = null;
    }

    /**
     * The four corners are refuges; on a 7 board they are (0,0), (0,6), (6,0) and (6,6).
     */
    boolean isRefuge(Point position) {
        int x = position.x;
        int y = position.y;
        if (x == 0 && y == 0) {
            return true;
        }
        if (x == 0 && y == mDimension - 1) {
            return true;
        }
        if (x == mDimension - 1 && y == 0) {
            return true;
        }
        return x == mDimension - 1 && y == mDimension - 1;
    }

    /**
     * The centre cell; (3,3) on a 7 board and (5,5) on an 11 board.
     */
    private Point throne() {
        return new Point((mDimension - 1) / 2, (mDimension - 1) / 2);
    }

    private boolean isThrone(Point position) {
        return throne().equals(position);
    }

    /**
     * Cells where only the king may end a move.
     */
    private boolean reservedForKing(Point position) {
        if (isRefuge(position)) {
            return true;
        }
        return isThrone(position);
    }

    private boolean kingOnThrone() {
        Point position = throne();
        return mKing.equals(mPieceLocations[position.x][position.y]);
    }

    private boolean isAttacker(Point position) {
        return mAttacker.equals(mPieceLocations[position.x][position.y]);
    }

    /**
     * Adds the piece at (x, y) when it belongs to the side opposite the mover. The king and
     * defenders both count as non-mAttacker, so a defender's move never lists the king. Callers
     * keep x and y on the board.
     */
    private void checkNeighbour(HashSet<Point> set, boolean isAttacker, int x, int y) {
        if (mPieceLocations[x][y] != null) {
            Point position = new Point(x, y);
            if (isAttacker != isAttacker(position)) {
                set.add(position);
            }
        }
    }

    /**
     * Applies what follows from a piece arriving at position. A king on a refuge wins for the
     * defenders at once. Otherwise each orthogonal opposing neighbour is tested for capture, and a
     * king capture is detected inside checkAndRemove. Running out of mAttacker pieces also wins
     * for the defenders.
     */
    private void checkResult(Point position) {
        int x = position.x;
        int y = position.y;
        boolean isAttacker = isAttacker(position);

        if (mKing.equals(mPieceLocations[x][y]) && isRefuge(position)) {
            String resultString = getResources().getString(R.string.solved, getResources().getString(R.string.defenders));
            Toast.makeText(mContext, resultString, Toast.LENGTH_LONG).show();
            mSolved = true;
            return;
        }

        HashSet<Point> neighbours = new HashSet<>();

        // Each bounds check keeps a neighbour index on the board; the set holds up to four cells.
        if (x > 0) {
            checkNeighbour(neighbours, isAttacker, x - 1, y);
        }
        if (x < mDimension - 1) {
            checkNeighbour(neighbours, isAttacker, x + 1, y);
        }
        if (y > 0) {
            checkNeighbour(neighbours, isAttacker, x, y - 1);
        }
        if (y < mDimension - 1) {
            checkNeighbour(neighbours, isAttacker, x, y + 1);
        }

        for (Point neighbour : neighbours) {
            checkAndRemove(position, neighbour, isAttacker);
        }
        if (mAttackerCount == 0) {
            String resultString = getResources().getString(R.string.solved, getResources().getString(R.string.defenders));
            Toast.makeText(mContext, resultString, Toast.LENGTH_LONG).show();
            mSolved = true;
        }
    }

    private void checkAndRemove(Point current, Point neighbour, boolean isAttacker) {
        // The far cell mirrors the mover across the neighbour; for example, mover (3,3) and
        // neighbour (4,3) give offset (-1,0) and far cell (5,3). A neighbour against the edge has
        // no far cell, so it cannot be captured this way.
        int offset_x = current.x - neighbour.x;
        int offset_y = current.y - neighbour.y;
        int temp_x = neighbour.x - offset_x;
        int temp_y = neighbour.y - offset_y;
        if (temp_x < 0 || temp_x >= mDimension || temp_y < 0 || temp_y >= mDimension) {
            return;
        }
        // A king neighbour is judged by the surround rule instead of being captured between two
        // pieces.
        if (mKing.equals(mPieceLocations[neighbour.x][neighbour.y])) {
            checkAndRemoveKing(neighbour);
            return;
        }
        // across becomes the mover's own bitmap when the far piece counts as an ally. For a
        // defender or king mover, that is a defender, or the king when it is off the throne. For
        // an mAttacker mover, it is the king sitting on the throne. A capture needs across to
        // match the mover.
        Bitmap across = mPieceLocations[temp_x][temp_y];
        if (!isAttacker) {
            if (across != null) {
                if ((across.equals(mKing) && !kingOnThrone()) || across.equals(mDefender)) {
                    across = mPieceLocations[current.x][current.y];
                }
            }
        } else {
            if (across != null) {
                if (across.equals(mKing) && kingOnThrone()) {
                    across = mPieceLocations[current.x][current.y];
                }
            }

        }
        // The counter drops only when the mover is on the defending side, since only then is the
        // captured piece an mAttacker.
        if (across != null && across.equals(mPieceLocations[current.x][current.y])) {
            mPieceLocations[neighbour.x][neighbour.y] = null;
            if (!isAttacker) {
                mAttackerCount--;
            }
        } else if (across == null) {
            // An empty throne or refuge on the far side takes the part of the mover's partner in a
            // capture.
            Point tempPosition = new Point(temp_x, temp_y);
            if (isRefuge(tempPosition) || isThrone(tempPosition)) {
                mPieceLocations[neighbour.x][neighbour.y] = null;
                if (!isAttacker) {
                    mAttackerCount--;
                }
            }
        }
    }

    /**
     * The king is captured when it stands away from every edge and each orthogonal neighbour holds
     * an mAttacker or is a refuge or the throne. The edge test also keeps the four neighbour
     * indices on the board, so a king on an edge is never captured. Only the win flags are set;
     * the king stays on the grid.
     */
    private void checkAndRemoveKing(Point position) {
        int x = position.x;
        int y = position.y;

        if (x == 0 || x == mDimension - 1 || y == 0 || y == mDimension - 1) {
            return;
        }
        for (Point neighbour : new Point[]{new Point(x + 1, y), new Point(x - 1, y), new Point(x, y + 1), new Point(x, y - 1)}) {
            if (!mAttacker.equals(mPieceLocations[neighbour.x][neighbour.y]) && !isRefuge(neighbour) && !isThrone(neighbour)) {
                return;
            }
        }

        String resultString = getResources().getString(R.string.solved, getResources().getString(R.string.attackers));
        Toast.makeText(mContext, resultString, Toast.LENGTH_LONG).show();
        mKingGone = true;
        mSolved = true;
    }

    /**
     * Maps a pixel to a grid cell, or handles a control tap and returns null. Each cell rectangle
     * is grown by one pixel before the test, because Rect.contains excludes the right and bottom
     * edges and cells end at left + size - 1. Once the game is solved, cells are skipped and only
     * controls respond.
     */
    private Point getBoardPosition(Point location) {

        if (!mSolved) {
            for (int x = 0; x < mDimension; x++) {
                for (int y = 0; y < mDimension; y++) {
                    Rect tempRect = new Rect(mBoardLocations[x][y]);
                    tempRect.inset(-1, -1);
                    if (tempRect.contains(location.x, location.y)) {
                        return new Point(x, y);
                    }
                }
            }
        }

        if (mMenuSelectors[0].contains(location.x, location.y) || mMenuSelectors[1].contains(location.x, location.y)) {
            mContext.createPopupMenu();
            return null;
        }

        // Undo and redo hit areas are tested even when drawPieces hides their icons.
        if (mUndoSelectors[0].contains(location.x, location.y) || mUndoSelectors[1].contains(location.x, location.y)) {
            undo();
            return null;
        }

        if (mRedoSelectors[0].contains(location.x, location.y) || mRedoSelectors[1].contains(location.x, location.y)) {
            redo();
            return null;
        }

        // The home control opens a web page in an external viewer; any failure is only printed.
        if (mHomeSelectors[0].contains(location.x, location.y) || mHomeSelectors[1].contains(location.x, location.y)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.boardgames.example"));
                mContext.startActivity(intent);
            } catch (Exception e) {
                System.out.print(e.getMessage());
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The first draw sets up the game, because drawPieces needs mPieceLocations to exist.
        if (mNewGame) {
            start();
        }

        drawBackground(canvas);
        drawPieces(canvas);

        if (mSolved) {
            mGameState = getResources().getString(R.string.solved, getResources().getString(mKingGone ? R.string.attackers : R.string.defenders));
        } else {
            // The turn number counts pairs of moves: move counts 0 and 1 are turn 1, and 2 and 3
            // are turn 2; an even count names R.string.attackers as the side to move.
            mGameState = getResources().getString(R.string.info, getMoves() / 2 + 1, getResources().getString(getMoves() % 2 != 1 ? R.string.attackers : R.string.defenders), mAttackerCount, getResources().getString(R.string.attackers));
        }
        // When the text plus its left offset is wider than the view, the height is scaled down in
        // proportion; a width of 1000 against a need of 1250 gives a factor of 0.8. The smaller
        // height is kept in mTextHeight until drawBackground sets it again.
        int size = (int) mTextPaint.measureText(mGameState) + mTextLocation.x + 1;
        if (size > getWidth()) {
            mTextHeight *= getWidth() / (float) size;
            mTextPaint.setTextSize(mTextHeight);
        }
        // With too little margin for a line above and below the board, the text pass is turned 90
        // degrees about the centre so the text runs beside the board.
        if (mStartY < mTextHeight) {
            canvas.rotate(90f, getWidth() / 2f, getHeight() / 2f);
        }
        canvas.drawText(mGameState, mTextLocation.x, mTextLocation.y, mTextPaint);

        // Draws the same text again, turned 180 degrees, for the player opposite; the rotations
        // are undone in reverse order so the canvas ends unrotated.
        canvas.rotate(180f, getWidth() / 2f, getHeight() / 2f);
        canvas.drawText(mGameState, mTextLocation.x, mTextLocation.y, mTextPaint);
        canvas.rotate(-180f, getWidth() / 2f, getHeight() / 2f);
        if (mStartY < mTextHeight) {
            canvas.rotate(-90f, getWidth() / 2f, getHeight() / 2f);
        }
        // Requests another frame at once, so the view keeps redrawing and changes made by touches
        // appear on a following frame.
        invalidate();
    }

    /**
     * Returns a new filtered bitmap turned about its origin; drawPieces calls it for each control
     * on every frame.
     */
    public Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.preRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private void drawPieces(Canvas canvas) {
        Paint greyscalePaint = new Paint();
        // Empty ordinary cells get a translucent grey fill so the grid shows against the
        // background; empty throne and refuge cells show their own images instead.
        ColorFilter filter = new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        greyscalePaint.setColorFilter(filter);
        greyscalePaint.setAlpha(100);
        for (int x = 0; x < mDimension; x++) {
            for (int y = 0; y < mDimension; y++) {
                Bitmap tempBitmap = mPieceLocations[x][y];
                if (tempBitmap != null) {
                    canvas.drawBitmap(tempBitmap, null, mBoardLocations[x][y], null);
                } else {
                    if (isRefuge(new Point(x, y))) {
                        canvas.drawBitmap(mRefuge, null, mBoardLocations[x][y], null);
                        continue;
                    }
                    if (isThrone(new Point(x, y))) {
                        canvas.drawBitmap(mThrone, null, mBoardLocations[x][y], null);
                        continue;
                    }
                    canvas.drawRect(mBoardLocations[x][y], greyscalePaint);
                }
            }
        }
        // The lifted piece is drawn 10 pixels larger on every side at its stored pixel corner.
        if (mSelectedPiece != null) {
            Rect selectedRect = new Rect(mSelectedLocation.x,
                    mSelectedLocation.y,
                    mSelectedLocation.x + mPieceSize - 1,
                    mSelectedLocation.y + mPieceSize - 1);
            selectedRect.inset(-10, -10);
            canvas.drawBitmap(mSelectedPiece, null, selectedRect, null);
        }
        canvas.drawBitmap(rotateBitmap(mMenuSelector, 180f), null, mMenuSelectors[0], null);
        canvas.drawBitmap(mMenuSelector, null, mMenuSelectors[1], null);
        canvas.drawBitmap(rotateBitmap(mHomeSelector, 180f), null, mHomeSelectors[0], null);
        canvas.drawBitmap(mHomeSelector, null, mHomeSelectors[1], null);
        // Undo and redo icons appear only while the base class reports a step is available.
        if (hasUndo()) {
            canvas.drawBitmap(rotateBitmap(mUndoSelector, 180f), null, mUndoSelectors[0], null);
            canvas.drawBitmap(mUndoSelector, null, mUndoSelectors[1], null);
        }
        if (hasRedo()) {
            canvas.drawBitmap(rotateBitmap(mRedoSelector, 180f), null, mRedoSelectors[0], null);
            canvas.drawBitmap(mRedoSelector, null, mRedoSelectors[1], null);
        }
    }

    /**
     * Resets the flags and the selection and builds the opening position for mDimension.
     */
    public void start() {
        mNewGame = false;
        mKingGone = false;
        mSolved = false;

        mSelectedLocation = null;
        mSelectedPiece = null;
        mSelectedPosition = null;

        mPieceLocations = new Bitmap[mDimension][mDimension];
        // Setting this to null makes the next drawBackground lay out cells for the current size.
        mBoardLocations = null;

        mPieceLocations[(mDimension - 1) / 2][(mDimension - 1) / 2] = mKing;

        // mAttacker pieces form a T at the middle of each edge and defenders surround the central
        // king. mAttackerCount must match the pieces placed: 4 per side on 7 and 9 boards and 6
        // per side on 11. Any other size gets only the king and keeps the previous count.
        if (mDimension == 7) {
            mPieceLocations[3][0] = mPieceLocations[4][0] = mPieceLocations[3][1] = mAttacker;
            mPieceLocations[2][0] = mAttacker;
            mPieceLocations[3][6] = mPieceLocations[4][6] = mPieceLocations[3][5] = mAttacker;
            mPieceLocations[2][6] = mAttacker;
            mPieceLocations[0][2] = mPieceLocations[0][3] = mPieceLocations[0][4] = mAttacker;
            mPieceLocations[1][3] = mAttacker;
            mPieceLocations[6][2] = mPieceLocations[6][3] = mPieceLocations[6][4] = mAttacker;
            mPieceLocations[5][3] = mAttacker;
            mPieceLocations[2][2] = mPieceLocations[2][3] = mPieceLocations[2][4] = mDefender;
            mPieceLocations[3][2] = mDefender;
            mPieceLocations[4][2] = mPieceLocations[4][3] = mPieceLocations[4][4] = mDefender;
            mPieceLocations[3][4] = mDefender;
            mAttackerCount = 16;
        } else if (mDimension == 9) {
            mPieceLocations[4][0] = mPieceLocations[3][0] = mPieceLocations[5][0] = mAttacker;
            mPieceLocations[4][1] = mAttacker;
            mPieceLocations[4][8] = mPieceLocations[3][8] = mPieceLocations[5][8] = mAttacker;
            mPieceLocations[4][7] = mAttacker;
            mPieceLocations[0][3] = mPieceLocations[0][4] = mPieceLocations[0][5] = mAttacker;
            mPieceLocations[1][4] = mAttacker;
            mPieceLocations[8][3] = mPieceLocations[8][4] = mPieceLocations[8][5] = mAttacker;
            mPieceLocations[7][4] = mAttacker;
            mPieceLocations[4][2] = mPieceLocations[4][3] = mPieceLocations[4][5] = mPieceLocations[4][6] = mDefender;
            mPieceLocations[6][4] = mPieceLocations[5][4] = mPieceLocations[3][4] = mPieceLocations[2][4] = mDefender;
            mAttackerCount = 16;
        } else if (mDimension == 11) {
            mPieceLocations[5][0] = mPieceLocations[4][0] = mPieceLocations[3][0] = mAttacker;
            mPieceLocations[6][0] = mPieceLocations[7][0] = mAttacker;
            mPieceLocations[5][1] = mAttacker;
            mPieceLocations[5][10] = mPieceLocations[4][10] = mPieceLocations[3][10] = mAttacker;
            mPieceLocations[6][10] = mPieceLocations[7][10] = mAttacker;
            mPieceLocations[5][9] = mAttacker;
            mPieceLocations[0][3] = mPieceLocations[0][4] = mPieceLocations[0][5] = mAttacker;
            mPieceLocations[0][6] = mPieceLocations[0][7] = mAttacker;
            mPieceLocations[1][5] = mAttacker;
            mPieceLocations[10][3] = mPieceLocations[10][4] = mPieceLocations[10][5] = mAttacker;
            mPieceLocations[10][6] = mPieceLocations[10][7] = mAttacker;
            mPieceLocations[9][5] = mAttacker;
            mPieceLocations[5][3] = mPieceLocations[5][4] = mPieceLocations[5][6] = mPieceLocations[5][7] = mDefender;
            mPieceLocations[4][4] = mPieceLocations[4][5] = mPieceLocations[4][6] = mDefender;
            mPieceLocations[7][5] = mPieceLocations[6][5] = mDefender;
            mPieceLocations[3][5] = mPieceLocations[6][4] = mPieceLocations[6][6] = mDefender;
            mAttackerCount = 24;
        }

        // The opening position becomes the current undo state.
        initUndoRedo();
        setCurrentState(getState());
    }

    private void drawBackground(Canvas canvas) {

        // The layout is built on the first draw after start(), once the view has a size.
        if (mBoardLocations == null) {
            mBoardLocations = new Rect[mDimension][mDimension];

            int totalWidth = getWidth();
            int totalHeight = getHeight();

            int minorSize = Math.min(totalWidth, totalHeight);

            // Cells are square and fit the shorter side, and the board is centred. For example,
            // 1080 by 1920 pixels with 7 cells gives 154-pixel cells, startX 1 and mStartY 421.
            mPieceSize = minorSize / mDimension;

            int startX = (totalWidth - mPieceSize * mDimension) / 2;
            mStartY = (totalHeight - mPieceSize * mDimension) / 2;

            mTextHeight = mPieceSize / 3f;
            mTextPaint.setTextSize(mTextHeight);

            for (int x = 0; x < mDimension; x++) {
                for (int y = 0; y < mDimension; y++) {
                    int left = startX + mPieceSize * x;
                    int top = mStartY + mPieceSize * y;
                    mBoardLocations[x][y] = new Rect(left, top, left + mPieceSize - 1, top + mPieceSize - 1);
                }
            }
            // In the rotated case the text starts at the board's left edge. Otherwise it sits one
            // text height below the board; with the numbers above, that is y 1550.
            if (mStartY < mTextHeight) {
                mTextLocation = new Point(startX, -1);
            } else {
                mTextLocation = new Point(1, mStartY + mPieceSize * mDimension + (int) mTextHeight);
            }

            mMenuSelectors = new Rect[2];
            // Menu sits at the top-right and bottom-left corners, home at top-left and
            // bottom-right, each one cell in size.
            mMenuSelectors[0] = new Rect(totalWidth - mPieceSize,
                    0,
                    totalWidth - 1,
                    mPieceSize - 1);
            mMenuSelectors[1] = new Rect(0,
                    totalHeight - mPieceSize,
                    mPieceSize - 1,
                    totalHeight - 1);

            mHomeSelectors = new Rect[2];
            mHomeSelectors[0] = new Rect(0,
                    0,
                    mPieceSize - 1,
                    mPieceSize - 1);
            mHomeSelectors[1] = new Rect(totalWidth - mPieceSize,
                    totalHeight - mPieceSize,
                    totalWidth - 1,
                    totalHeight - 1);

            // Undo sits 1.5 cells inward from home and redo 1.5 cells inward from menu on both
            // edges; with 154-pixel cells the top undo starts at x 231.
            mUndoSelectors = new Rect[2];
            mUndoSelectors[0] = new Rect(mHomeSelectors[0]);
            mUndoSelectors[0].offset((int) (1.5 * mPieceSize), 0);
            mUndoSelectors[1] = new Rect(mHomeSelectors[1]);
            mUndoSelectors[1].offset(-(int) (1.5 * mPieceSize), 0);

            mRedoSelectors = new Rect[2];
            mRedoSelectors[0] = new Rect(mMenuSelectors[0]);
            mRedoSelectors[0].offset(-(int) (1.5 * mPieceSize), 0);
            mRedoSelectors[1] = new Rect(mMenuSelectors[1]);
            mRedoSelectors[1].offset((int) (1.5 * mPieceSize), 0);
        }

        Paint paint = new Paint();
        Rect drawingRect = new Rect();
        getDrawingRect(drawingRect);

        paint.setColor(mWindowColour);
        canvas.drawRect(drawingRect, paint);
    }

    /**
     * Offers the board sizes; list index 0, 1 and 2 select 7, 9 and 11, any other index keeps the
     * size, and a new game starts in every case.
     */
    public void settings() {
        AlertDialog.Builder builder = mContext.getAlert();

        builder.setTitle(R.string.app_name);
        builder.setItems(R.array.options, (dialogInterface, i) -> {
            switch (i) {
                case 0:
                    mDimension = 7;
                    break;
                case 1:
                    mDimension = 9;
                    break;
                case 2:
                    mDimension = 11;
                    break;
            }
            start();
        });

        builder.setIcon(R.drawable.icon);
        builder.show();
    }

    /**
     * Shows the status text from the most recent draw in a dialog.
     */
    public void gameState() {
        AlertDialog.Builder builder = mContext.getAlert();

        builder.setTitle(R.string.app_name);
        builder.setMessage(mGameState);

        builder.setIcon(R.drawable.icon);
        builder.show();
    }

    /**
     * Writes one character per piece; any other bitmap, including null, is written as X.
     */
    private void addPiece(StringBuilder snapshot, Bitmap piece) {
        if (mKing.equals(piece)) {
            snapshot.append("K");
        } else if (mAttacker.equals(piece)) {
            snapshot.append("A");
        } else if (mDefender.equals(piece)) {
            snapshot.append("D");
        } else {
            snapshot.append("X");
        }
    }

    /**
     * Builds a snapshot such as "7x7;N;" followed by one character per cell in x-major order, then
     * ";solved;kingGone". A lifted piece is written at its origin, so the snapshot matches the
     * board as if it were put back. Returns null before the first start().
     */
    public String getState() {
        if (mPieceLocations == null) {
            return null;
        }
        StringBuilder snapshot = new StringBuilder();
        snapshot.append(String.format(Locale.ENGLISH, "%dx%d;%d;", mDimension, mDimension, getMoves()));
        for (int x = 0; x < mDimension; x++) {
            for (int y = 0; y < mDimension; y++) {
                Bitmap piece = mPieceLocations[x][y];
                if (piece != null) {
                    addPiece(snapshot, piece);
                } else if (mSelectedPosition != null && mSelectedPosition.x == x && mSelectedPosition.y == y) {
                    addPiece(snapshot, mSelectedPiece);
                } else {
                    snapshot.append("E");
                }
            }
        }
        snapshot.append(';').append(mSolved).append(';').append(mKingGone);

        return snapshot.toString();
    }

    @Override
    public void setState(String snapshot) {
        // Splitting on both x and ; separates the two sizes; the board letters are upper case, so
        // a lower-case x never appears inside the board.
        StringTokenizer tokens = new StringTokenizer(snapshot, "x;");

        boolean parsed = true;
        String theBoard = null;
        try {
            int newDimension1 = Integer.parseInt(tokens.nextToken());
            int newDimension2 = Integer.parseInt(tokens.nextToken());
            // The move count is parsed only to check it is a number.
            Integer.parseInt(tokens.nextToken());
            theBoard = tokens.nextToken();
            if (tokens.hasMoreTokens()) {
                mSolved = Boolean.parseBoolean(tokens.nextToken());
            }
            if (tokens.hasMoreTokens()) {
                mKingGone = Boolean.parseBoolean(tokens.nextToken());
            }
            // Accepts only a square board that matches the current size and has exactly one
            // character per cell.
            parsed = (newDimension1 == newDimension2) && (newDimension1 == mDimension) && (theBoard.length() == mDimension * mDimension);
        } catch (Exception e) {
            parsed = false;
        }

        if (!parsed) {
            // A snapshot that does not parse is reported and replaced by a new game, which also
            // resets the win flags read above.
            String message = String.format(Locale.ENGLISH, "'%s' not in expected format (%d)", snapshot, mDimension);
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            start();
            return;
        }
        mNewGame = false;

        // The snapshot becomes the current undo state before the grid is rebuilt from it.
        setCurrentState(snapshot);

        mAttackerCount = 0;
        mPieceLocations = new Bitmap[mDimension][mDimension];
        int count = 0;
        // Characters are read in the same x-major order getState writes them, so cell (x, y) is at
        // index x * mDimension + y; on a 7 board (2,3) is character 17. E and X leave the cell
        // empty.
        for (int row = 0; row < mDimension; row++) {
            for (int col = 0; col < mDimension; col++) {
                char state = theBoard.charAt(count++);
                switch (state) {
                    case 'A':
                        mPieceLocations[row][col] = mAttacker;
                        mAttackerCount++;
                        break;
                    case 'D':
                        mPieceLocations[row][col] = mDefender;
                        break;
                    case 'K':
                        mPieceLocations[row][col] = mKing;
                }
            }
        }
        invalidate();
    }

    public void redo() {
        // When the base class reports no change, the selection is left as it is.
        if (!redoStateChange()) {
            return;
        }
        unselect();
    }

    public void undo() {
        if (!undoStateChange()) {
            return;
        }

        // The selection is dropped after the state change and the resulting position is recorded
        // as current.
        unselect();
        setCurrentState(getState());
    }

    public int getDimensions() {
        return mDimension;
    }

    /**
     * Changes only the size; the existing grids keep their old size until start() or setState
     * rebuilds them.
     */
    public void setDimensions(int dimensions) {
        this.mDimension = dimensions;
    }

    public boolean getSolved() {
        return mSolved;
    }

    public void setSolved(boolean solved) {
        this.mSolved = solved;
    }
}
