/*
 * Read-only flags for a screen: visibility, level, back navigation and modality.
 */
package app.nav.model;

public interface ScreenFlags {

    boolean isVisible();

    int getLevel();

    boolean canGoBack();

    boolean isModal();
}
