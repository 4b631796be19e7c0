package standin;

/** The server stand-in's actions for the shop's members and their QR transactions (getMemberProfile on the shop base, newTransaction …). */
public class ShopMemberActions {

    ShopMemberActions(AppServer server) {
    }
}
