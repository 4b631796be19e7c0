package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The member's ordered products (getMemberOrderProducts), in the order the server lists them.
 */
public class OrderList extends ArrayList<OrderList.Order> {

    /**
     * One ordered product. The setters take the server's fields; the getters name what the order
     * screens show. Fields the server leaves out stay null.
     */
    public static class Order implements Serializable {
        private String orderId;
        private String createdDate;
        private String orderProductId;
        private String productName;
        private String productImage;
        private String serviceQuantity;
        private String usedQuantity;
        private String expiryDate;
        private String productDesc;

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        public void setCreatedDate(String createdDate) {
            this.createdDate = createdDate;
        }

        public void setOrderProductId(String orderProductId) {
            this.orderProductId = orderProductId;
        }

        public void setProductName(String productName) {
            this.productName = productName;
        }

        public void setProductImage(String productImage) {
            this.productImage = productImage;
        }

        public void setServiceQuantity(String serviceQuantity) {
            this.serviceQuantity = serviceQuantity;
        }

        public void setUsedQuantity(String usedQuantity) {
            this.usedQuantity = usedQuantity;
        }

        public void setExpiryDate(String expiryDate) {
            this.expiryDate = expiryDate;
        }

        public void setProductDesc(String productDesc) {
            this.productDesc = productDesc;
        }

        public String getImageUrl() {
            return productImage;
        }

        public String getPlanName() {
            return productName;
        }

        public String getTerms() {
            return productDesc;
        }

        /**
         * The ordered product's id, which the order detail page is asked for.
         */
        public String getOrderNumber() {
            return orderProductId;
        }

        public String getBuyDate() {
            return createdDate;
        }

        public String getDueDate() {
            return expiryDate;
        }

        /**
         * How many classes the order holds.
         */
        public String getTotalClass() {
            return serviceQuantity;
        }

        /**
         * How many of them are used.
         */
        public String getUsedClass() {
            return usedQuantity;
        }
    }
}
