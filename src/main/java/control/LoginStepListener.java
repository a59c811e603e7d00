/*
 * A ControlProvider that also receives a single argument-less onNextStep callback.
 */
package control;

public interface LoginStepListener extends ControlProvider {
    void onNextStep();
}
