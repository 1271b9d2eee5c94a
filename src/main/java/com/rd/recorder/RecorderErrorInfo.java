package com.rd.recorder;

/**
 * A native recorder error number with the result code and message reported to the app.
 */
class RecorderErrorInfo {
    final int errorNo;
    final int appResult;
    final String message;
    final int errorLine;

    RecorderErrorInfo(int errorNo, int appResult, String message) {
        this(errorNo, appResult, message, 0);
    }

    RecorderErrorInfo(int errorNo, int appResult, String message, int errorLine) {
        this.errorNo = errorNo;
        this.appResult = appResult;
        this.message = message;
        this.errorLine = errorLine;
    }
}
