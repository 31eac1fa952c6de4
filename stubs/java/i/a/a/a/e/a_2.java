// Stand-in for the card library's base card (not served by a registry)
package i.a.a.a.e;

import android.content.Context;

public class a_2 {
    private final Context cardContext;

    public a_2(Context context) {
        cardContext = context;
    }

    public Context q() {
        return cardContext;
    }
}
