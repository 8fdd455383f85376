/*
 * Ways a card can be added: unknown, or through the web.
 */
package app.activeorder;

public enum CardAddMode {
    Unknown,
    AddCard_Web,
}
