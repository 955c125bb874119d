/*
 * Declares the single no-argument method that an import or CSV export invokes on completion.
 */
package callback;

/**
 * Told when an import or a CSV export has finished, so the caller can reload what it shows.
 */
public interface ExportCallback {
    void onTaskFinished();
}
