/*
 * Puts the changed screen into data under the page-refresh code.
 */
package app.event;

import app.activeorder.BaseScreen;

/**
 * The screen in data has new content; its page redraws.
 */
public class PageRefreshEvent extends AppEvent {
    public PageRefreshEvent(BaseScreen screen) {
        super(EventTypes.PAGE_REFRESH, screen);
    }
}
