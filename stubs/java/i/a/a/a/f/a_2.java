// Stand-in for the card library's card with a list (not served by a registry)
package i.a.a.a.f;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.prototypes.LinearListView;

import java.util.ArrayList;
import java.util.List;

public abstract class a_2 extends i.a.a.a.e.a_2 {
    private i.a.a.a.e.d_2 cardHeader;
    private List<d_2> listObjects = new ArrayList<d_2>();

    public a_2(Context context) {
        super(context);
    }

    public abstract int E();

    public abstract i.a.a.a.e.d_2 N();

    public abstract List<d_2> O();

    public abstract View V(int childPosition, d_2 object, View convertView, ViewGroup parent);

    public abstract void M();

    public void L() {
        cardHeader = N();
        List<d_2> objects = O();
        listObjects = objects != null ? objects : new ArrayList<d_2>();
        M();
    }

    public i.a.a.a.e.d_2 getCardHeader() {
        return cardHeader;
    }

    public List<d_2> getListObjects() {
        return listObjects;
    }

    public interface d_2 {
        e getOnItemClickListener();
    }

    public interface e {
        void a(LinearListView parent, View view, int position, d_2 object);
    }

    public static class b_2 implements d_2 {
        private e itemClickListener;

        public b_2(i.a.a.a.e.a_2 parentCard) {
        }

        public void b(e listener) {
            itemClickListener = listener;
        }

        @Override
        public e getOnItemClickListener() {
            return itemClickListener;
        }
    }
}
