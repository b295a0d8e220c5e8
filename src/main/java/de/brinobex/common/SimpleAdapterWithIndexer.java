/*
 * A SimpleAdapter over maps that adds fast-scroll sections and a substring filter, all keyed on
 * each row's "Normalized" value. The constructor keeps a copy of the full list. Filtering always
 * searches that copy and rewrites the live list in place. After every change the section list is
 * rebuilt from the live rows, so section indexes refer to the currently shown data.
 */
package de.brinobex.common;

import android.content.Context;
import android.widget.Filter;
import android.widget.SectionIndexer;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SimpleAdapterWithIndexer extends SimpleAdapter implements SectionIndexer {
    List<Object> sections;
    /**
     * This is the list given to the super constructor; the filter clears and refills it, so it
     * must be mutable.
     */
    List<Map<String, String>> data;
    /**
     * This copy is taken once in the constructor and is the source for every filter pass.
     */
    List<Map<String, String>> unfilteredData;
    ContainsFilter filter;

    public SimpleAdapterWithIndexer(Context context, List<Map<String, String>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.data = data;
        unfilteredData = new ArrayList<>(data);
        updateSections();
    }

    /**
     * Sections are the distinct upper-cased first letters in row order; for example, rows "anna",
     * "Bert", "alex" give [A, B]. Each row's "Normalized" value must be non-null and non-empty.
     */
    private void updateSections() {
        sections = new ArrayList<>();

        for (Map<String, String> m : data) {
            String s = m.get("Normalized").toUpperCase().substring(0, 1);

            if (!sections.contains(s)) {
                sections.add(s);
            }
        }
    }

    @Override
    public int getPositionForSection(int section) {
        // An out-of-range section leaves s empty, which matches no row, so the method falls
        // through to position 0.
        String s = "";

        if (section >= 0 && section < sections.size()) {
            s = sections.get(section).toString();
        }

        for (int i = 0; i < this.getCount(); i++) {
            String n = ((Map<String, String>)this.getItem(i)).get("Normalized").toUpperCase().substring(0, 1);
            if (n.equals(s)) {
                return i;
            }
        }

        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Throws if the position is outside the data, because getItem then returns null.
        String s = ((Map<String, String>)this.getItem(position)).get("Normalized").toUpperCase().substring(0, 1);

        for (int i = 0; i < sections.size(); i++) {
            if (s.equals(sections.get(i).toString())) {
                return i;
            }
        }

        return 0;
    }

    @Override
    public Object[] getSections() {
        return sections.toArray();
    }

    @Override
    public Object getItem(int position) {
        if (position >= 0 && position < data.size()) {
            return data.get(position);
        }

        return null;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ContainsFilter();
        }

        return filter;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    private class ContainsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence chars) {
            FilterResults results = new FilterResults();

            String str = "";

            if (chars != null) {
                // The query ignores case and spaces; "Mül ler" becomes "müller" and matches any
                // "Normalized" value containing it.
                str = chars.toString().replace(" ", "").toLowerCase();
            }

            if (str.isEmpty()) {
                // An empty query restores the complete original list.
                results.values = SimpleAdapterWithIndexer.this.unfilteredData;
                results.count = SimpleAdapterWithIndexer.this.unfilteredData.size();
            } else {
                List<Map<String, String>> filteredData = new ArrayList<>();

                for (Map<String, String> m : SimpleAdapterWithIndexer.this.unfilteredData) {
                    if (m.get("Normalized").toLowerCase().contains(str)) {
                        filteredData.add(m);
                    }
                }

                results.values = filteredData;
                results.count = filteredData.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence chars, FilterResults results) {
            // The live list is cleared and refilled instead of replaced, because the superclass
            // reads the same list. Sections are rebuilt before the final notify so the indexer
            // matches the new rows.
            data.clear();
            SimpleAdapterWithIndexer.this.notifyDataSetChanged();

            data.addAll((List<Map<String, String>>)results.values);
            updateSections();
            SimpleAdapterWithIndexer.this.notifyDataSetChanged();
        }
    }
}
