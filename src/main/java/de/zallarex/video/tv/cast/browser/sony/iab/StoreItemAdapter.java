package de.zallarex.video.tv.cast.browser.sony.iab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;

import de.zallarex.video.tv.cast.browser.sony.R;

/**
 * The shop's rows, one per product in skuDetailsList and in its order: the feature's title, the
 * price, and a mark on products already owned.
 */
public class StoreItemAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<SkuDetails> skuDetailsList;
    private final ArrayList<String> ownedSkus;
    private final ArrayList<String> premiumSkuIds;
    private final ArrayList<String> featureNames;
    private final boolean premiumPurchased;
    private final boolean adBlockerEnabled;

    /**
     * premiumSkuIds and featureNames are parallel: featureNames.get(i) names the string resource
     * with the title of product premiumSkuIds.get(i). premiumPurchased marks every row owned;
     * adBlockerEnabled marks the remove-ads rows owned.
     */
    public StoreItemAdapter(Context context, ArrayList<SkuDetails> skuDetailsList, ArrayList<String> ownedSkus,
                            ArrayList<String> premiumSkuIds, ArrayList<String> featureNames,
                            boolean premiumPurchased, boolean adBlockerEnabled) {
        this.context = context;
        this.skuDetailsList = skuDetailsList;
        this.ownedSkus = ownedSkus;
        this.premiumSkuIds = premiumSkuIds;
        this.featureNames = featureNames;
        this.premiumPurchased = premiumPurchased;
        this.adBlockerEnabled = adBlockerEnabled;
    }

    @Override
    public int getCount() {
        return skuDetailsList.size();
    }

    @Override
    public SkuDetails getItem(int position) {
        return skuDetailsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The title from the string resource that featureNames names for the product.
     */
    String getFeatureTitle(SkuDetails skuDetails) {
        String name = featureNames.get(premiumSkuIds.indexOf(skuDetails.getSku()));
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    boolean isOwned(SkuDetails skuDetails) {
        String sku = skuDetails.getSku();
        if (premiumPurchased || ownedSkus.contains(sku))
            return true;
        return adBlockerEnabled && (sku.endsWith("removeads1") || sku.endsWith("removeads2")
                || sku.endsWith("removeads3") || sku.endsWith("removeads4"));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null)
            row = LayoutInflater.from(context).inflate(R.layout.iab_store_item, parent, false);
        SkuDetails skuDetails = skuDetailsList.get(position);
        ((TextView) row.findViewById(R.id.iab_item_title)).setText(getFeatureTitle(skuDetails));
        ((TextView) row.findViewById(R.id.iab_item_price)).setText(skuDetails.getPrice());
        row.findViewById(R.id.iab_item_owned).setVisibility(isOwned(skuDetails) ? View.VISIBLE : View.GONE);
        return row;
    }
}
