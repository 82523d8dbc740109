package com.lansatec.predictive;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

/**
 * Holds a base list and two snapshot stacks for undo/redo.
 */
public class ListHistory {
    /**
     * The base list, returned when the undo stack is empty
     */
    private final List baseList;

    /**
     * At most 100 undo snapshots are kept.
     */
    private int maxHistory;
    private Deque undoStack;
    private Deque redoStack;

    /**
     * Starts history tracking from the given list.
     *
     * @param list initial list
     */
    public ListHistory(List list) {
        maxHistory = 100;
        undoStack = new ArrayDeque();
        redoStack = new ArrayDeque();
        baseList = list;
    }

    /**
     * Pushes a snapshot onto the undo stack, dropping the oldest one when full,
     * and clears the redo stack.
     */
    public void pushSnapshot(List list) {
        // push adds at the head, so removeLast drops the oldest snapshot.
        if (undoStack.size() >= maxHistory)
            undoStack.removeLast();

        undoStack.push(list);
        redoStack.clear();
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    /**
     * Moves the latest snapshot to the redo stack.
     *
     * @return current list after undo, or the base list when no snapshot is left
     */
    public List undo() {
        // Returns the snapshot under the one undone, or the base list once none is left. Example:
        // undo on [C, B, A] moves C to redo and returns B. An empty stack returns the base list
        // and changes nothing.
        List result = baseList;
        if (!undoStack.isEmpty()) {
            List state = (List) undoStack.pop();
            redoStack.push(state);
            if (!undoStack.isEmpty())
                result = (List) undoStack.peek();
        }
        return result;
    }

    /**
     * Moves the latest undone snapshot back to the undo stack.
     *
     * @return current list after redo, or an empty list when there is nothing to redo
     */
    public List redo() {
        // Nothing to redo yields a new empty list, not the current list.
        if (!redoStack.isEmpty()) {
            List state = (List) redoStack.pop();
            undoStack.push(state);
            return state;
        } else {
            return new ArrayList();
        }
    }

    public List currentList() {
        return !undoStack.isEmpty() ? (List) undoStack.peek() : baseList;
    }

    /**
     * Finds an item with the given id in the current list.
     */
    public WallPlanDatabase.WallSnapshot findItemById(int id) {
        // Searches the current list only; returns null when nothing matches, and any one match
        // when several share the id.
        WallPlanDatabase.WallSnapshot result = null;

        if (!undoStack.isEmpty()) {
            List current = (List)undoStack.peek();
            Optional opt = current.stream().filter(new ItemIdPredicate(id)).findAny();
            if (opt.isPresent())
                result = (WallPlanDatabase.WallSnapshot)opt.get();
        } else {
            Optional opt = baseList.stream().filter(new ItemIdFilter(id)).findAny();
            if (opt.isPresent())
                result = (WallPlanDatabase.WallSnapshot)opt.get();
        }

        return result;
    }

    /**
     * Both helpers compare zoneId the same way; item must not be null.
     */
    public static boolean isItemWithId(int id, WallPlanDatabase.WallSnapshot item) {
        return item.zoneId == id;
    }

    public static boolean hasItemWithId(int id, WallPlanDatabase.WallSnapshot item) {
        return item.zoneId == id;
    }
}
