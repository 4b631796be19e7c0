package standin;

/** The server stand-in's actions for news, coupons and news videos (getNewsFeed, redeemCoupon, useCoupon …). */
public class NewsActions {

    NewsActions(AppServer server) {
    }
}
