/*
 * Parses a server answer into one language's list of products and lets callers filter that list by
 * category. The constructor picks one language's array out of "data" and builds a
 * GalleryImageSource from each element; getProductsByCategory only reads the result. Each
 * GalleryImageSource copies its fields from one JSON object and can be written to and rebuilt from
 * a Parcel, where writeToParcel and the Parcel constructor must handle the fields in the same
 * order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The products of one navigation entry (getProductData) in one language. The answer's "data"
 * holds one product list per language code; only the list of the given language (or, when the
 * answer lacks it, of the first one) is read.
 */
public class Gallery {
    /**
     * Filled only by the constructor, in the order of the chosen JSON array.
     */
    private ArrayList<GalleryImageSource> products = new ArrayList<>();

    public Gallery(JSONObject json, String language) throws JSONException {
        // getJSONObject throws JSONException when "data" is missing or is not an object, so the
        // constructor fails rather than building an empty gallery.
        JSONObject data = json.getJSONObject("data");
        // A language the answer lacks (such as "first" before one is chosen) reads the first one.
        JSONArray list = data.has(language) || !data.keys().hasNext() ? data.getJSONArray(language) : data.getJSONArray(data.keys().next());
        // Each element must be an object; getJSONObject throws otherwise and the whole constructor
        // fails.
        for (int i = 0; i < list.length(); i++) {
            products.add(new GalleryImageSource(list.getJSONObject(i)));
        }
    }

    /**
     * The products whose category is the given category name, in list order.
     */
    public ArrayList<GalleryImageSource> getProductsByCategory(String category) {
        // A fresh list on each call, so callers may change it without touching products; the
        // product objects themselves are shared.
        ArrayList<GalleryImageSource> found = new ArrayList<>();
        for (GalleryImageSource product : products) {
            // A null category matches nothing and yields an empty list; the match is exact and
            // case-sensitive.
            if (category != null && category.equals(product.category)) {
                found.add(product);
            }
        }
        return found;
    }

    /**
     * One product. It travels between screens as a Parcelable.
     */
    public static class GalleryImageSource implements Parcelable {
        /** No price is shown and the product cannot be bought. */
        public static final int PRICE_TYPE_NONE = 0;
        /** The normal price is struck through and the sale price is charged. */
        public static final int PRICE_TYPE_SALE = 1;
        /** The normal price is charged. */
        public static final int PRICE_TYPE_NORMAL = 2;

        private String productId;
        private String category;
        private String name;
        private String pageTitle;
        private String bodyText;
        private String content;
        private String buttonText;
        private String terms;
        private String currency;
        /**
         * Read with getInt, so a missing priceType makes the constructor throw; the value is not
         * checked against the three constants.
         */
        private int priceType;
        /**
         * The four amounts are boxed so that a missing or JSON null value stays null instead of
         * becoming 0.
         */
        private Double normalPrice;
        private Double salePrice;
        private Double shippingFee;
        private Double freeShippingAmount;
        /**
         * The four flags are false when their key is absent, because optBoolean defaults to false.
         */
        private boolean transportFee;
        private boolean nameRequired;
        private boolean phoneRequired;
        private boolean addressRequired;
        /**
         * Created here, before either constructor body runs; the Parcel constructor appends into
         * these empty lists.
         */
        private ArrayList<String> paymentMethods = new ArrayList<>();
        private ArrayList<String> urls = new ArrayList<>();

        /**
         * productId, category, name, priceType and images must be present, or getString, getInt
         * and getJSONArray throw JSONException; every other key may be absent.
         */
        public GalleryImageSource(JSONObject json) throws JSONException {
            productId = json.getString("productId");
            category = json.getString("category");
            name = json.getString("name");
            pageTitle = JsonValues.stringOrNull(json, "pageTitle");
            bodyText = JsonValues.stringOrNull(json, "bodyText");
            content = JsonValues.stringOrNull(json, "content");
            buttonText = JsonValues.stringOrNull(json, "buttonText");
            terms = JsonValues.stringOrNull(json, "terms");
            currency = JsonValues.stringOrNull(json, "currency");
            priceType = json.getInt("priceType");
            normalPrice = readDouble(json, "normalPrice");
            salePrice = readDouble(json, "salePrice");
            shippingFee = readDouble(json, "shippingFee");
            freeShippingAmount = readDouble(json, "freeShippingAmount");
            transportFee = json.optBoolean("hasTransportFee");
            nameRequired = json.optBoolean("requiresName");
            phoneRequired = json.optBoolean("requiresPhone");
            addressRequired = json.optBoolean("requiresAddress");
            // optJSONArray yields null when the key is absent or not an array, and the null test
            // in the loop condition then leaves paymentMethods empty.
            JSONArray methods = json.optJSONArray("paymentMethods");
            for (int i = 0; methods != null && i < methods.length(); i++) {
                paymentMethods.add(methods.getString(i));
            }
            // Unlike paymentMethods, images is mandatory; an empty array is accepted and leaves
            // urls empty.
            JSONArray images = json.getJSONArray("images");
            for (int i = 0; i < images.length(); i++) {
                urls.add(images.getString(i));
            }
        }

        /**
         * isNull is true both for an absent key and for JSON null, so both give null. Any other
         * value goes to getDouble, which throws JSONException when it cannot read the value as a
         * number. For example, {"salePrice": null} gives null and {"salePrice": 9.5} gives 9.5.
         */
        private static Double readDouble(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getDouble(name);
        }

        public String getProductId() {
            return productId;
        }

        public String getName() {
            return name;
        }

        /**
         * The toolbar title of the checkout screen.
         */
        public String getPageTitle() {
            return pageTitle;
        }

        /**
         * The short text of a feed row.
         */
        public String getBodyText() {
            return bodyText;
        }

        /**
         * The text of the detail screen.
         */
        public String getContent() {
            return content;
        }

        public String getButtonText() {
            return buttonText;
        }

        public String getTerms() {
            return terms;
        }

        public String getCurrency() {
            return currency;
        }

        /**
         * One of PRICE_TYPE_NONE, PRICE_TYPE_SALE, PRICE_TYPE_NORMAL.
         */
        public int getPriceType() {
            return priceType;
        }

        public Double getNormalPrice() {
            return normalPrice;
        }

        public Double getSalePrice() {
            return salePrice;
        }

        public Double getShippingFee() {
            return shippingFee;
        }

        /**
         * The subtotal from which shipping is free.
         */
        public Double getFreeShippingAmount() {
            return freeShippingAmount;
        }

        public boolean hasTransportFee() {
            return transportFee;
        }

        public boolean requiresName() {
            return nameRequired;
        }

        public boolean requiresPhone() {
            return phoneRequired;
        }

        public boolean requiresAddress() {
            return addressRequired;
        }

        /**
         * The payment methods offered, "paypal" or a card method; the first one is used.
         */
        public ArrayList<String> getPaymentMethods() {
            // Returns the list itself, so any change a caller makes shows in this product.
            return paymentMethods;
        }

        /**
         * The image URLs, the first one being the main picture.
         */
        public ArrayList<String> getUrls() {
            return urls;
        }

        /**
         * Reads back exactly what writeToParcel wrote, field by field in the same order; adding or
         * moving a field on one side only shifts every later read.
         */
        protected GalleryImageSource(Parcel in) {
            productId = in.readString();
            category = in.readString();
            name = in.readString();
            pageTitle = in.readString();
            bodyText = in.readString();
            content = in.readString();
            buttonText = in.readString();
            terms = in.readString();
            currency = in.readString();
            priceType = in.readInt();
            // readValue uses the type tag that writeValue stored, so a null amount comes back as
            // null rather than 0.
            normalPrice = (Double) in.readValue(Double.class.getClassLoader());
            salePrice = (Double) in.readValue(Double.class.getClassLoader());
            shippingFee = (Double) in.readValue(Double.class.getClassLoader());
            freeShippingAmount = (Double) in.readValue(Double.class.getClassLoader());
            // Booleans travel as ints: writeToParcel writes 1 or 0, and any nonzero value reads as
            // true.
            transportFee = in.readInt() != 0;
            nameRequired = in.readInt() != 0;
            phoneRequired = in.readInt() != 0;
            addressRequired = in.readInt() != 0;
            // readStringList adds to the lists made by the field initializers, which are still
            // empty at this point.
            in.readStringList(paymentMethods);
            in.readStringList(urls);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(productId);
            dest.writeString(category);
            dest.writeString(name);
            dest.writeString(pageTitle);
            dest.writeString(bodyText);
            dest.writeString(content);
            dest.writeString(buttonText);
            dest.writeString(terms);
            dest.writeString(currency);
            dest.writeInt(priceType);
            // writeValue is used instead of writeDouble because any of the four amounts may be
            // null.
            dest.writeValue(normalPrice);
            dest.writeValue(salePrice);
            dest.writeValue(shippingFee);
            dest.writeValue(freeShippingAmount);
            dest.writeInt(transportFee ? 1 : 0);
            dest.writeInt(nameRequired ? 1 : 0);
            dest.writeInt(phoneRequired ? 1 : 0);
            dest.writeInt(addressRequired ? 1 : 0);
            dest.writeStringList(paymentMethods);
            dest.writeStringList(urls);
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are reported.
            return 0;
        }

        /**
         * The Parcelable contract requires this static field to rebuild instances;
         * createFromParcel hands the Parcel to the Parcel constructor.
         */
        public static final Creator<GalleryImageSource> CREATOR = new Creator<GalleryImageSource>() {
            @Override
            public GalleryImageSource createFromParcel(Parcel in) {
                return new GalleryImageSource(in);
            }

            @Override
            public GalleryImageSource[] newArray(int size) {
                return new GalleryImageSource[size];
            }
        };
    }
}
