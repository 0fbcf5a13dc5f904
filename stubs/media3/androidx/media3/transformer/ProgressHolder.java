// Stand-in for media3-transformer, which Maven Central does not serve (see Transformer).
package androidx.media3.transformer;

public final class ProgressHolder {
    public int progress;
}
