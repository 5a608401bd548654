/*
 * Callbacks for the two-button ConfirmDialog.
 */
package v2;

/** The two buttons of a confirmation dialog: cancel (left) and positive (right). */
public interface DialogListener {

    void onCancel();

    void onPositive();
}
