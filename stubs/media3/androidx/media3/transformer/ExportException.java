// Stand-in for media3-transformer, which Maven Central does not serve (see Transformer).
package androidx.media3.transformer;

public final class ExportException extends Exception {
    ExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
