package app.nav.model;

/**
 * A web page for a screen: its url and its title.
 */
public interface ScreenInfo {

    String getUrl();

    String getTitle();
}
