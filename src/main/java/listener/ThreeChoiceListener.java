/*
 * One callback per dialog button; implementers must handle all three.
 */
package listener;

/** The three buttons of a three-choice ConfirmDialog. */
public interface ThreeChoiceListener {

    void onNegative();

    void onPositive();

    void onNeutral();
}
