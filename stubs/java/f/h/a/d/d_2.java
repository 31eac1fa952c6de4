// Stand-in for the menu sheet library's sheet view that lists a menu's items (not served by a registry)
package f.h.a.d;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

public class d_2 extends LinearLayout {
    public enum c_2 { LIST }

    public interface d_3 {
        boolean onMenuItemClick(MenuItem item);
    }

    private final d_3 listener;
    private final int textColor;

    public d_2(Context context, c_2 style, CharSequence title, d_3 listener, boolean isDark) {
        super(context);
        this.listener = listener;
        this.textColor = isDark ? 0xDEFFFFFF : 0xDE000000;
        setOrientation(VERTICAL);
        setPadding(0, dp(8), 0, dp(8));
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(isDark ? 0x8AFFFFFF : 0x8A000000);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            titleView.setPadding(dp(16), dp(8), dp(16), dp(8));
            addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void g(int menuRes, List<Integer> hiddenIds) {
        PopupMenu popup = new PopupMenu(getContext(), this);
        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible() || (hiddenIds != null && hiddenIds.contains(item.getItemId()))) {
                continue;
            }
            TextView row = new TextView(getContext());
            row.setId(item.getItemId());
            row.setText(item.getTitle());
            row.setTextColor(textColor);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(dp(48));
            row.setPadding(dp(16), 0, dp(16), 0);
            row.setEnabled(item.isEnabled());
            row.setClickable(true);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMenuItemClick(item);
                    }
                }
            });
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
