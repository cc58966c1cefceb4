/*
 * Shows a list of transactions in a RecyclerView, one TransactionView per row. Binding the last
 * row asks the listener to load the next page. Tapping a row passes that row's transaction to the
 * same listener. The adapter only reads the list it is given.
 */
package nexus.wallet.adapters

import android.app.Activity
import android.view.ViewGroup
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import nexus.wallet.models.TransactionObject
import nexus.wallet.ui.views.TransactionView

class TransactionAdapter(
        val activity: Activity,
        val transactions: ArrayList<TransactionObject>,
        var listener: AdapterListener)
    : RecyclerView.Adapter<TransactionAdapter.ViewHolder>()
{
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
            = ViewHolder(TransactionView(activity))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // This runs on every bind of the final position, so scrolling that row back into view can
        // request the next page again.
        if(position == transactions.size - 1) listener.loadNext()
        val t = holder.itemView as TransactionView
        val transaction = transactions[position]
        t.showData(transaction)
        t.setOnClickListener {
            listener.onClicked(transaction)
        }
    }



    override fun getItemCount(): Int = transactions.size

    class ViewHolder(val view: View): RecyclerView.ViewHolder(view)

    interface AdapterListener {
        fun loadNext()
        fun onClicked(transaction: TransactionObject)
    }
}
