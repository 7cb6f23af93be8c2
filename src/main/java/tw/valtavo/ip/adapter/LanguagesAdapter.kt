/*
 * Lists languages with a flag and a check mark in a RecyclerView, filterable by name. The adapter
 * keeps the full list alongside the displayed subset: setItems fills both, and the filter rebuilds
 * only the displayed one. The checked row is not held in the adapter; each bind reads
 * getBaseConfig().selectedLanguage. Tapping a row writes its code there, calls the listener, and
 * rebinds every row, so the check follows the stored value.
 */
package tw.valtavo.ip.adapter

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import tw.valtavo.ip.R
import tw.valtavo.ip.databinding.ItemViewLanguagesBinding
import tw.valtavo.ip.extensions.getBaseConfig
import tw.valtavo.ip.model.LanguageModel

class LanguagesAdapter(val activity: Activity) : RecyclerView.Adapter<LanguagesAdapter.ViewHolder>(),
    Filterable {
    /**
     * items is the complete set; filterItems is what is shown, and adapter positions index into
     * it.
     */
    private val items = ArrayList<LanguageModel>()
    private var filterItems = ArrayList<LanguageModel>()

    // for no need for conversion only pass model in viewHolder
    private lateinit var onClickListener: (language: LanguageModel) -> Unit
    /**
     * Position of the last tapped row, or -1; it only blocks a repeat tap on the same row.
     */
    private var lastSelectedPosition= -1

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * An empty query restores a copy of the full list; otherwise the match is a
             * case-insensitive substring on name, e.g. "AN" matches "Spanish" and "German" but not
             * "English".
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val sequence = charSequence.toString()
                filterItems = if (sequence.isEmpty()) ArrayList(items)
                else {
                    val filterList = ArrayList<LanguageModel>()
                    for (model in items) {
                        if (model.name.contains(
                                sequence, true
                            )
                        ) {
                            filterList.add(model)
                        }
                    }
                    filterList
                }

                return FilterResults().apply { values = filterItems }
            }

            override fun publishResults(
                constraint: CharSequence?, results: FilterResults?
            ) {
                // The cast relies on performFiltering always storing an ArrayList in values.
                filterItems = results?.values as ArrayList<LanguageModel>
                // Positions now refer to the new filtered list.
                lastSelectedPosition = -1
                notifyDataSetChanged()
            }

        }
    }

    override fun getItemCount(): Int = filterItems.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val language = filterItems[position]
        holder.onBind(language, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemViewLanguagesBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }


    /**
     * Both lists are refilled from the same input, so any previous filter result is discarded.
     */
    fun setItems(items: List<LanguageModel>) {

        this.items.clear()
        this.filterItems.clear()

        this.items.addAll(items)
        this.filterItems.addAll(items)

        this.notifyDataSetChanged()
    }


    /**
     * onClickListener is lateinit, so this must be called before the first row tap or invoke
     * throws UninitializedPropertyAccessException.
     */
    fun setOnClickListener(listener: (LanguageModel) -> Unit) {
        this.onClickListener = listener
    }

    inner class ViewHolder(val binding: ItemViewLanguagesBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun onBind(language: LanguageModel, position: Int) {
            binding.tvTitle.setText(language.name)

            val storedcode = activity.getBaseConfig().selectedLanguage

            if (storedcode != null) {
                Log.d("LanguagesAdapter", "onBind: code:"+language.code)
                Log.d("LanguagesAdapter", "onBind: storedcode:$storedcode")
                // A stored value of "Empty" is treated as English, so the "en" row shows as
                // checked by default.
                if (language.code == "en" && storedcode == "Empty"){

                    binding.ivSelected.setImageResource(R.drawable.ic_check_done)
                }
                else if(language.code.equals(storedcode, true)){

                    binding.ivSelected.setImageResource(R.drawable.ic_check_done)
                }
                else{
                    binding.ivSelected.setImageResource(R.drawable.ic_check_empty)

                }


            }



            // flagName must be the name of a drawable in this app package; it is resolved by name
            // on every bind.
            val imgResId = activity.resources.getIdentifier(language.flagName, "drawable", activity.packageName)            //Get drawable ID from name
            val resFlag = activity.getDrawable(imgResId)
            binding.ivCountryFlag.setImageDrawable(resFlag)


            binding.root.setOnClickListener {
                // position is the one captured when this row was bound; the filter resets
                // lastSelectedPosition so stale positions cannot block a tap.
                if (lastSelectedPosition == position) return@setOnClickListener
                lastSelectedPosition=position

                binding.ivSelected.setImageResource(R.drawable.ic_check_done)
                activity.getBaseConfig().selectedLanguage = language.code
                onClickListener.invoke(language)

                // A full rebind re-reads the stored code, so the previously checked row is
                // cleared.
                notifyDataSetChanged()


            }
        }



    }


}
