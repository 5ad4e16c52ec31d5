// Stand-in for the framework's QRPCError: an error reply with its code and text.
package io.renvaza.qrpc;

public class QRPCError extends QRPCResult {
    public QRPCError(Object request, int code) {
        this(request, code, "");
    }

    public QRPCError(Object request, int code, String text) {
        super(code, text);
    }
}
