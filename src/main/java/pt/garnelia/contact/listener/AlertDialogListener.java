/*
 * Callback for a dialog that offers a single confirming action.
 */
package pt.garnelia.contact.listener;

public interface AlertDialogListener {
    void okClick();
}
