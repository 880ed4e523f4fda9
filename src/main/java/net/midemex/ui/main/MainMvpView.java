package net.midemex.ui.main;

/**
 * The main screen as its presenter sees it. Java, because MainPresenter reads the current step as
 * the property actCurrentStep while MainActivity overrides getActCurrentStep().
 */
public interface MainMvpView {

    void getVehicle();

    /**
     * MainPresenter reads this as the property actCurrentStep, so the getter keeps this name.
     */
    String getActCurrentStep();

    void setupStep(String step);

    void errorResponse(String msg);
}
