package app.nav.stack;

import java.util.Arrays;
import java.util.List;

/**
 * ScreenStack.showScreen(int) handles only codes in this list; any other code goes to the top screen's
 * dispatchAction.
 */
public class ActionCodes {

    // action codes handled by the screen stack itself instead of the top screen
    public static final List<Integer> allowedActions = Arrays.asList(new Integer[]{2, 3, 5, 7, 10, 14});
}
