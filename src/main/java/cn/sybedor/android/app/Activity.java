package cn.sybedor.android.app;

/**
 * The activity base of the app's dialogs.
 */
public class Activity extends android.app.Activity {
}
