// Stand-in for media3-effect, which Maven Central does not serve: the output size an export asks for.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class Presentation implements Effect {
    public final int height;

    private Presentation(int height) {
        this.height = height;
    }

    public static Presentation createForHeight(int height) {
        return new Presentation(height);
    }
}
