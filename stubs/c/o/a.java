// Stand-in for an obfuscated library call, c.o.a.l(context), that this source does not name: a no-op.
package c.o;

import android.content.Context;

public final class a {
    public static void l(Context context) {}
}
