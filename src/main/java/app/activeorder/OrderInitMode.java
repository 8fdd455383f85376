/*
 * Two order start modes: None and InitOrderByOther.
 */
package app.activeorder;

public enum OrderInitMode {
    None,
    InitOrderByOther
}
