package unnamed;

/**
 * Called from the "Testing in progress" dialog (AppUtils.showErrorDialog) when the user goes on:
 * SplashLoader then shows the splash screen.
 */
public interface ActionCallback {
    void changeSplashScreen();
}
