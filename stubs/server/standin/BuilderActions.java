package standin;

/** The server stand-in's actions for the builder console: account login, the account's apps, admin devices (demoLogin, updateAdminDevice, removeAdminDevice). */
public class BuilderActions {

    BuilderActions(AppServer server) {
    }
}
