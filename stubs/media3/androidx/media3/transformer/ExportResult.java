// Stand-in for media3-transformer, which Maven Central does not serve (see Transformer).
package androidx.media3.transformer;

public final class ExportResult {
    public final long fileSizeBytes;

    ExportResult(long fileSizeBytes) {
        this.fileSizeBytes = fileSizeBytes;
    }
}
