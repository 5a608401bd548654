/*
 * Keeps a tab's pages in an ordered list and mirrors that list onto child fragments. Callers
 * change the list with loadRoot, clearStack, push or goBack, and each change calls sync. sync does
 * nothing until the view exists. onCreateView supplies the container frame. onViewCreated first
 * records which pages the child manager already holds, then builds the root for an empty list or
 * syncs a list filled earlier.
 */
package fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import fr.magasinsu.app.R;

/**
 * A stack of pages shown one at a time: the top page is visible, the ones under it are kept
 * hidden with their state. The stack lives in this object, so it can be filled before the
 * fragment is attached; the child fragments follow it once the view exists.
 */
public class ContentFragment extends Fragment {

    /**
     * Index 0 is the root and the last element is the visible top, so getCurrentPage reads the
     * end.
     */
    private final ArrayList<Page> pages = new ArrayList<>();
    /** Pages handed to the child fragment manager, in the last shown order. */
    private final ArrayList<Page> added = new ArrayList<>();

    /** The first page of the stack; none by default. */
    protected Page createRoot() {
        // A null root leaves loadRoot with an empty stack and an empty container.
        return null;
    }

    /** Replaces the stack with its root page. */
    public void loadRoot() {
        // Every page, including any above the root, is dropped here; once the view exists, sync
        // removes their fragments and their state is lost.
        pages.clear();
        Page root = createRoot();
        if (root != null) {
            pages.add(root);
        }
        sync();
    }

    public void clearStack() {
        pages.clear();
        sync();
    }

    public Page getCurrentPage() {
        // Null when the stack is empty, for example after clearStack or when there is no root.
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    public void push(Page page) {
        pages.add(page);
        sync();
    }

    /** Pops the top page and shows the one under it, refreshed; false when at the root. */
    public boolean goBack() {
        // With one page or none, nothing is popped and the stack is left as it was.
        if (pages.size() < 2) {
            return false;
        }
        pages.remove(pages.size() - 1);
        sync();
        // Runs after sync so the page brought back shows data that changed while it was hidden;
        // Page.refresh does nothing if that page has no view.
        getCurrentPage().refresh();
        return true;
    }

    /** Names of the stacked pages, the current page first. */
    public List<String> getPageTags() {
        ArrayList<String> tags = new ArrayList<>();
        // Walks from the top down, so a stack of [HomeFragment, InfoFragment] gives [InfoFragment,
        // HomeFragment].
        for (int i = pages.size() - 1; i >= 0; i--) {
            tags.add(pages.get(i).pageName);
        }
        return tags;
    }

    public void refresh() {
        Page page = getCurrentPage();
        if (page != null) {
            page.refresh();
        }
    }

    /**
     * Matches on pageName, which is the simple class name, so any page of that class counts.
     */
    public boolean containsPage(String pageName) {
        for (Page page : pages) {
            if (page.pageName.equals(pageName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The frame gets pageContainer as its id so the add calls in sync can target it.
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(R.id.pageContainer);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Pages the child manager still holds count as shown; a restored one the stack lacks goes.
        added.clear();
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof Page) {
                added.add((Page) fragment);
            }
        }
        // A first creation gets its root; a stack pushed before the view existed is now given
        // child fragments.
        if (pages.isEmpty()) {
            loadRoot();
        } else {
            sync();
        }
    }

    /** Brings the child fragments in line with the stack: removed, added, only the top shown. */
    private void sync() {
        // Before onCreateView, or after the view is destroyed, changes only touch the list; the
        // next onViewCreated applies them.
        if (getView() == null) {
            return;
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Removal comes first: a page that was shown before but is no longer stacked, such as a
        // popped top, leaves the manager along with its state.
        for (Page page : added) {
            if (!pages.contains(page)) {
                transaction.remove(page);
            }
        }
        Page top = getCurrentPage();
        for (Page page : pages) {
            // Only new pages are added, under their pageName tag; the others are just shown or
            // hidden, which keeps their views.
            if (!added.contains(page)) {
                transaction.add(R.id.pageContainer, page, page.pageName);
            }
            if (page == top) {
                transaction.show(page);
            } else {
                transaction.hide(page);
            }
        }
        // added becomes a copy of the stack, so the next sync compares against what this
        // transaction produces.
        added.clear();
        added.addAll(pages);
        // Allowing state loss lets the stack change after the host has saved its state, but such a
        // change is not kept if that saved state is restored.
        transaction.commitAllowingStateLoss();
    }
}
