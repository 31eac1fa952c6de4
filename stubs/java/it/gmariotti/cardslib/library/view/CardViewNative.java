// Stand-in for the card library's card view (not served by a registry)
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.prototypes.LinearListView;

import java.util.List;

public class CardViewNative extends FrameLayout {
    private i.a.a.a.e.a_2 card;

    public CardViewNative(Context context) {
        this(context, null);
    }

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public i.a.a.a.e.a_2 getCard() {
        return card;
    }

    public void setCard(i.a.a.a.e.a_2 card) {
        this.card = card;
        buildViews();
    }

    public void m(i.a.a.a.e.a_2 card) {
        setCard(card);
    }

    private void buildViews() {
        removeAllViews();
        // In this stub, a card that is not a list card gets no views at all, while the card
        // library's card view draws any card.
        if (!(card instanceof i.a.a.a.f.a_2)) {
            return;
        }
        i.a.a.a.f.a_2 listCard = (i.a.a.a.f.a_2) card;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        i.a.a.a.e.d_2 header = listCard.getCardHeader();
        if (header != null) {
            View headerView = inflater.inflate(header.getHeaderLayoutRes(), content, false);
            content.addView(headerView);
            header.m(content, headerView);
        }

        final LinearListView listView = new LinearListView(getContext());
        content.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        List<i.a.a.a.f.a_2.d_2> objects = listCard.getListObjects();
        for (int i = 0; i < objects.size(); i++) {
            final int position = i;
            final i.a.a.a.f.a_2.d_2 object = objects.get(i);
            View convertView = inflater.inflate(listCard.E(), listView, false);
            final View row = listCard.V(position, object, convertView, listView);
            if (object.getOnItemClickListener() != null) {
                row.setClickable(true);
                row.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        object.getOnItemClickListener().a(listView, row, position, object);
                    }
                });
            }
            listView.addView(row);
        }
    }
}
