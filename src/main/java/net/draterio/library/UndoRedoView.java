/*
 * Keeps a game's history as string snapshots. makeMove pushes the stored current snapshot onto the
 * undo stack and empties the redo stack. Undo and redo push the current snapshot onto the opposite
 * stack and pass the popped one to the subclass's setState. setCurrentState must run before the
 * first move, undo or redo, because ArrayDeque throws on a null push.
 */
package net.draterio.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * A view whose game is kept as string snapshots, with undo and redo stacks and a move count.
 * Subclasses write a snapshot with getState and apply one in setState.
 */
public abstract class UndoRedoView extends View {

    /** Joins the snapshots of a stack in the Settings.xml attribute; no snapshot holds it. */
    private static final String SEPARATOR = ",";

    private final Deque<String> mUndo = new ArrayDeque<>();
    private final Deque<String> mRedo = new ArrayDeque<>();
    private String mCurrentState;
    private int mMoves;

    public UndoRedoView(Context context) {
        super(context);
    }

    public UndoRedoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UndoRedoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void setState(String state);

    public int getMoves() {
        return mMoves;
    }

    public void setMoves(int moves) {
        mMoves = moves;
    }

    public void initUndoRedo() {
        mMoves = 0;
        mUndo.clear();
        mRedo.clear();
    }

    public void setCurrentState(String state) {
        mCurrentState = state;
    }

    /**
     * The pushed snapshot is the one stored before this move, so setCurrentState must still hold
     * the starting position when this runs; a new move also makes the old redo line unreachable.
     */
    public void makeMove() {
        mUndo.push(mCurrentState);
        mRedo.clear();
        mMoves++;
    }

    public boolean undoStateChange() {
        return stateChange(mUndo, mRedo, -1);
    }

    public boolean redoStateChange() {
        return stateChange(mRedo, mUndo, 1);
    }

    /**
     * mCurrentState changes only through setCurrentState, never here, so the popped snapshot
     * reaches the view only through the subclass's setState.
     */
    private boolean stateChange(Deque<String> from, Deque<String> to, int step) {
        if (from.isEmpty()) {
            return false;
        }
        to.push(mCurrentState);
        mMoves += step;
        setState(from.pop());
        return true;
    }

    public boolean hasUndo() {
        return !mUndo.isEmpty();
    }

    public boolean hasRedo() {
        return !mRedo.isEmpty();
    }

    /**
     * Iteration runs from the top down and setStack appends in that order, so the top is still on
     * top after a round trip: pushing a and then b gives "b,a".
     */
    public String getStack(boolean undo) {
        return String.join(SEPARATOR, undo ? mUndo : mRedo);
    }

    public void setStack(String stack, boolean undo) {
        Deque<String> target = undo ? mUndo : mRedo;
        target.clear();
        // Splitting an empty string yields one empty snapshot, so an empty stack string must leave
        // the stack empty; a null stack throws here.
        if (!stack.isEmpty()) {
            target.addAll(Arrays.asList(stack.split(SEPARATOR)));
        }
    }
}
