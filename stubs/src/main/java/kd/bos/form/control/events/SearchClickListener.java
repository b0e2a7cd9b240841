// Stand-in for the host platform: listener of filter-container searches.
package kd.bos.form.control.events;

public interface SearchClickListener {
    void click(SearchClickEvent evt);
}
