/*
 * Singleton that asks KioskKitController for the store prices of a set of SKUs and, in the
 * callback, writes them onto stored issues or products. Both paths first turn the answer into a
 * map from SKU to price with toPrices, which stays empty on any error, so an error changes nothing
 * stored. Issues are saved together in one call, products one at a time.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.KioskKitRetrievePriceListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.store.inapp.model.ItemData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the store prices of the stored issues and products up to date.
 */
public final class KioskKitProductController {

    private static KioskKitProductController sInstance;

    /**
     * Synchronized, so two threads cannot make two instances; the instance is made on the first
     * call and then kept.
     */
    public static synchronized KioskKitProductController getInstance() {
        if (sInstance == null) {
            sInstance = new KioskKitProductController();
        }
        return sInstance;
    }

    /**
     * Asks the store for the prices of these SKUs and saves them on the stored issues.
     */
    public void updatePricesForIssues(Context context, final Set<String> skus) {
        final KioskKitController controller = KioskKitController.getInstance(context);
        controller.retrievePrice(skus, new KioskKitRetrievePriceListener() {
            @Override
            public void onPricesRetrieved(List<ItemData> itemDatas, ConnectionError error) {
                Map<String, String> prices = toPrices(itemDatas, error);
                // Skips the database read and save when the store gave no prices or reported an
                // error.
                if (!prices.isEmpty()) {
                    List<Issue> issues = controller.getIssuesWithSkus(skus);
                    for (Issue issue : issues) {
                        // Issues whose SKU got no price keep their old price but are still saved
                        // with the rest.
                        if (prices.containsKey(issue.getSku())) {
                            issue.setPrice(prices.get(issue.getSku()));
                        }
                    }
                    controller.saveIssues(issues);
                }
            }
        });
    }

    /**
     * Asks the store for the prices of these SKUs and saves them on the stored products.
     */
    public void updatePricesForProducts(Context context, Set<String> skus) {
        final KioskKitController controller = KioskKitController.getInstance(context);
        controller.retrievePrice(skus, new KioskKitRetrievePriceListener() {
            @Override
            public void onPricesRetrieved(List<ItemData> itemDatas, ConnectionError error) {
                Map<String, String> prices = toPrices(itemDatas, error);
                for (Map.Entry<String, String> price : prices.entrySet()) {
                    // Unlike the issue path, this loops over the prices rather than the stored
                    // rows and does one lookup and one save per SKU; a SKU with no stored product
                    // is skipped.
                    Product product = controller.getProductWithSku(price.getKey());
                    if (product != null) {
                        product.setPrice(price.getValue());
                        controller.saveProduct(product, true);
                    }
                }
            }
        });
    }

    /**
     * Returns an empty map unless the error type is NoError. With NoError, items (A, "1.99") and
     * (B, "2.99") give {A="1.99", B="2.99"}, and a repeated SKU keeps its last price.
     */
    private static Map<String, String> toPrices(List<ItemData> itemDatas, ConnectionError error) {
        Map<String, String> prices = new HashMap<>();
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            for (ItemData itemData : itemDatas) {
                prices.put(itemData.getSku(), itemData.getPrice());
            }
        }
        return prices;
    }
}
