/*
 * Pages through welcome slides, building a new SlideFragment for each position with its address in
 * the arguments. FragmentStatePagerAdapter can destroy off-screen slides and rebuild them later,
 * and the arguments carry the address across that.
 */
package p2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/** Welcome slides: one page per slide address, shown in a WebView. */
public class WelcomePagerAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<String> urls;

    public WelcomePagerAdapter(FragmentManager manager, ArrayList<String> urls) {
        // Only the visible slide is moved to resumed; the others stay at started.
        super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.urls = urls;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putString("url", urls.get(position));
        SlideFragment slide = new SlideFragment();
        slide.setArguments(args);
        return slide;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    /** One slide: the page at the "url" argument. */
    public static class SlideFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A new WebView is made each time the view is created, so a rebuilt slide loads its
            // page again.
            WebView slide = new WebView(inflater.getContext());
            slide.loadUrl(requireArguments().getString("url"));
            return slide;
        }
    }
}
