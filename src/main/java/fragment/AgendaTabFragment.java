/*
 * Supplies AgendaFragment as the root page of the ContentFragment page stack.
 */
package fragment;

/** The agenda tab: a page stack whose root is the news agenda. */
public class AgendaTabFragment extends ContentFragment {

    @Override
    protected Page createRoot() {
        return new AgendaFragment();
    }
}
