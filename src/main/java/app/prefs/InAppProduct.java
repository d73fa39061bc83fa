/*
 * Describes a product SKU that can be bought, lowercased with the default locale and typed as
 * PRODUCT. Because it is Serializable, it can travel as an Intent extra.
 */
package app.prefs;

import app.iab.SkuInfo;

import java.io.Serializable;
import java.util.Locale;

public final class InAppProduct extends SkuInfo implements Serializable {

    public static final InAppProduct fullFeatures = new InAppProduct("full_features");

    public InAppProduct(String sku) {
        super(sku.toLowerCase(Locale.getDefault()), SkuType.PRODUCT);
    }

}
