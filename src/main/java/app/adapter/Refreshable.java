/*
 * A fragment implements this to be reloaded when MainPagerAdapter reports it selected.
 */
package app.adapter;

public interface Refreshable {

    void refresh();

}
