/*
 * Shows a list of SkuDetails as single TextView rows holding each product's title, and passes the
 * SkuDetails of a tapped row to the supplied callback.
 */
package de.zallarex.video.tv.cast.browser.sony.iab

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.SkuDetails
import de.zallarex.video.tv.cast.browser.sony.R

class ProductAdapter(
        val products: List<SkuDetails>,
        private val onProductClicked: (SkuDetails) -> Unit
) : RecyclerView.Adapter<ProductAdapter.ProductViewHolder>() {
    class ProductViewHolder(private val textView: TextView) : RecyclerView.ViewHolder(textView) {
        fun getTextView(): TextView {
            return textView
        }
    }

    override fun getItemCount(): Int {
        return products.size
    }

    override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
        holder.getTextView().text = products[position].title
    }

    /**
     * The product_item layout root must be a TextView, or this cast throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.product_item, parent, false) as TextView

        val viewHolder = ProductViewHolder(view)
        // The listener is set once per holder and reads adapterPosition at click time, so a
        // recycled holder reports the product it currently shows.
        view.setOnClickListener { onProductClicked(products[viewHolder.adapterPosition]) }
        return viewHolder
    }
}
