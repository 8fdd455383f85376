package app.nav.model;

/**
 * Display text for a screen: a title and a subtitle line.
 */
public interface ScreenInfo {

    String getTitle();

    String getSubtitle();
}
