/*
 * Keeps undo and redo stacks of wall-state lists, with the current state on top of the undo stack
 * and the initial state used when that stack is empty. Adding a state clears redo; undo moves the
 * top state to redo; redo moves it back.
 */
package com.lansatec.predictive;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class UndoRedoManager {
	/**
	 * At most 100 states are kept; the oldest, at the bottom, is dropped first.
	 */
	private int undoLimit = 100;
	private Deque<List<WorkDataBase.UndoRedoParamWall>> undoStack = new ArrayDeque<>();
	private Deque<List<WorkDataBase.UndoRedoParamWall>> redoStack = new ArrayDeque<>();
	private final List<WorkDataBase.UndoRedoParamWall> initialState;

	public UndoRedoManager(List<WorkDataBase.UndoRedoParamWall> initialState) {
		this.initialState = initialState;
	}

	public void addUndoOperation(List<WorkDataBase.UndoRedoParamWall> state) {
		if (undoStack.size() >= undoLimit) {
			undoStack.removeLast();
		}
		undoStack.push(state);
		redoStack.clear();
	}

	public boolean isUndoAvailable() {
		return !undoStack.isEmpty();
	}

	public boolean isRedoAvailable() {
		return !redoStack.isEmpty();
	}

	/**
	 * Example: with undo holding [A, B] and B on top, undo moves B to redo and returns A; the next
	 * undo returns the initial state; on an empty stack nothing changes.
	 */
	public List<WorkDataBase.UndoRedoParamWall> undo() {
		List<WorkDataBase.UndoRedoParamWall> currentState = initialState;
		if (!undoStack.isEmpty()) {
			redoStack.push(undoStack.pop());
			if (!undoStack.isEmpty()) {
				currentState = undoStack.peek();
			}
		}
		return currentState;
	}

	/**
	 * Looks up the wall with this id in the current state, or returns null when it is absent.
	 */
	public WorkDataBase.UndoRedoParamWall undoPeek(int wallId) {
		return !undoStack.isEmpty() ? undoStack.peek().stream().filter(wall -> wall.idWall == wallId).findAny().orElse(null) :
				initialState.stream().filter(wall -> wall.idWall == wallId).findAny().orElse(null);
	}

	public List<WorkDataBase.UndoRedoParamWall> undoPeek() {
	    return !undoStack.isEmpty() ? undoStack.peek() : initialState;
	}

	/**
	 * Returns a new empty list when there is nothing to redo.
	 */
	public List<WorkDataBase.UndoRedoParamWall> redo() {
		if (!redoStack.isEmpty()) {
			List<WorkDataBase.UndoRedoParamWall> nextState = redoStack.pop();
			undoStack.push(nextState);
			return nextState;
		}
		return new ArrayList<>();
	}
}
