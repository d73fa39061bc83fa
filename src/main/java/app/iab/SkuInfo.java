/*
 * A serializable pair of SKU and type, sent to IabActivity as an intent extra; its type is mapped
 * to the billing library's type string.
 */
package app.iab;

import java.io.Serializable;

public class SkuInfo implements Serializable {

  public final String sku;
  public final SkuType skuType;

  public SkuInfo(String sku, SkuType skuType) {
    this.sku = sku;
    this.skuType = skuType;
  }

  public enum SkuType {
    PRODUCT,
    SUBSCRIPTION;

    public String getBillingType() {
      switch (this) {
        case PRODUCT:
          return "inapp";
        case SUBSCRIPTION:
          return "subs";
        // Cannot be reached with the two constants shown; it returns null only if more constants
        // are added.
        default:
          return null;
      }
    }
  }

}
