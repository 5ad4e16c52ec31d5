// Stand-in for the framework's QRPCResult: a reply; code 0 carries a value, any other an error.
package io.renvaza.qrpc;

public class QRPCResult {
    private final int mCode;
    private final String mText;

    /** Replies go back in order on the request's connection, so the request only names the call. */
    public QRPCResult(Object request, boolean value) {
        this(0, String.valueOf(value));
    }

    QRPCResult(int code, String text) {
        mCode = code;
        mText = text;
    }

    public int getCode() {
        return mCode;
    }

    public String getText() {
        return mText;
    }
}
