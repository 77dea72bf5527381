/*
 * Callback for a dialog whose user either confirms or cancels.
 */
package pt.garnelia.contact.listener;

public interface QuestionDialogListener {
    void okClick();
    void cancelClick();
}
