package core;

/**
 * App-wide store created with the app state; it holds nothing that the code reads yet.
 */
public class AppStore {
}
