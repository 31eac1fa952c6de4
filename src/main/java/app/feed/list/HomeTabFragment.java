package app.feed.list;

import androidx.fragment.app.Fragment;

/** A tabbed home screen; lists only check whether they sit inside one. */
public class HomeTabFragment extends Fragment {
}
