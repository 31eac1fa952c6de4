package app.feed.list;

import androidx.fragment.app.Fragment;

/** A tabbed search screen; lists only check whether they sit inside one. */
public class SearchTabFragment extends Fragment {
}
