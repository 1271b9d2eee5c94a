package com.rd.vecore.listener;

/**
 * Export progress of a project.
 */
public interface ExportListener {

    /**
     * Export started.
     */
    void onExportStart();

    /**
     * Export progress.
     *
     * @param progress current progress
     * @param max      maximum progress
     * @return false cancels the export
     */
    boolean onExporting(int progress, int max);

    /**
     * Export finished.
     *
     * @param result the result code; negative on failure
     */
    void onExportEnd(int result);
}
