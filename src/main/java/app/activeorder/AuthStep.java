/*
 * Authentication steps: phone number input and code confirmation.
 */
package app.activeorder;

enum AuthStep {
    PhoneInput,
    CodeConfirm;
}
