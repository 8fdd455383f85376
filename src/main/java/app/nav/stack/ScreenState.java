/*
 * Screen modes; Light screens below the top are dropped by ScreenStack.
 */
package app.nav.stack;

public enum ScreenState {
    Unknown,
    Light,
    Main
}
