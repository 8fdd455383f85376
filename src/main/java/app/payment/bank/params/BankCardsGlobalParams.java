/*
 * Holds the acquiring terminal's key, password and public key as public compile-time constants;
 * nothing here reads or checks them.
 */
package app.payment.bank.params;

/**
 * Параметры терминала эквайринга, встроенные в приложение
 */
public final class BankCardsGlobalParams {

    public static final String TERMINAL_MX = "YOUR_TERMINAL_KEY";
    public static final String PASSWORD_MX = "YOUR_TERMINAL_PASSWORD";
    public static final String PUBLIC_KEY_MX = "YOUR_PUBLIC_KEY";
}
