/*
 * Steps of composing a support message, plus viewing the replies.
 */
package app.activeorder;

enum SupportMessageStep {
    NewMessage_Init,
    NewMessage_Theme,
    NewMessage_Comment,
    ViewReplies;
}
