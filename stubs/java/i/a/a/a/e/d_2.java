// Stand-in for the card library's card header (not served by a registry)
package i.a.a.a.e;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class d_2 {
    public String f_4;
    private final int headerLayoutRes;

    public d_2(Context context, int layoutRes) {
        headerLayoutRes = layoutRes;
    }

    public void h(String title) {
        f_4 = title;
    }

    public void m(ViewGroup parent, View view) {
    }

    public int getHeaderLayoutRes() {
        return headerLayoutRes;
    }
}
