package standin;

/** The server stand-in's actions for products, orders and the checkout (getProductData, createOrder, setExpressCheckout, doExpressCheckoutPayment, cancel). */
public class ShopActions {

    ShopActions(AppServer server) {
    }
}
