// Stand-in for media3-transformer, which Maven Central does not serve (see Transformer).
package androidx.media3.transformer;

public final class Composition {
    public final EditedMediaItem item;

    Composition(EditedMediaItem item) {
        this.item = item;
    }
}
