/*
 * Shows a bottom sheet that lists preset names and reports the tapped row's position to a
 * listener, then closes. The listener is resolved in onAttach, from the parent fragment when there
 * is one and otherwise from the hosting context, and cleared in onDetach. The view holder's click
 * handler reads that listener and ignores taps while it is null. The adapter takes its rows from
 * the names in Utils.PRESET_LIST, except that row 0 shows the "none" string resource instead of
 * the first name.
 */
package io.norverex.imageresize.fragment.bottomSheet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.norverex.imageresize.R
import io.norverex.imageresize.Utils

class PresetListDialogFragment : BottomSheetDialogFragment() {

  companion object {
    fun newInstance(): PresetListDialogFragment = PresetListDialogFragment()
  }

  private var mListener: BottomSheetListener? = null

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? = inflater.inflate(R.layout.fragment_preset_list_dialog, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    val recyclerView = view.findViewById<RecyclerView>(R.id.list)
    recyclerView.layoutManager = LinearLayoutManager(context)
    recyclerView.adapter = PresetAdapter()
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The cast throws ClassCastException if the parent fragment, or the context when there is no
    // parent, does not implement BottomSheetListener.
    mListener =
      if (parentFragment != null) parentFragment as BottomSheetListener else context as BottomSheetListener
  }

  override fun onDetach() {
    mListener = null
    super.onDetach()
  }

  private inner class ViewHolder(
    inflater: LayoutInflater,
    parent: ViewGroup
  ) : RecyclerView.ViewHolder(inflater.inflate(R.layout.fragment_preset_list_dialog_item, parent, false)) {
    internal val text: TextView = itemView.findViewById(R.id.text)

    init {
      text.setOnClickListener {
        val listener = mListener
        if (listener != null) {
          // The position matches the index in Utils.PRESET_LIST, because the adapter keeps that
          // list's order, so position 0 means the "none" choice.
          listener.onPresetClicked(adapterPosition)
          dismiss()
        }
      }
    }
  }

  private inner class PresetAdapter : RecyclerView.Adapter<ViewHolder>() {
    var presets: List<String> = Utils.PRESET_LIST
      .map { it.name }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
      return ViewHolder(LayoutInflater.from(parent.context), parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
      // Row 0 still counts toward getItemCount, so the first preset's name is replaced here rather
      // than removed.
      if (position == 0) {
        holder.text.setText(R.string.none)
      } else {
        holder.text.text = presets[position]
      }
    }

    override fun getItemCount(): Int {
      return presets.size
    }
  }
}
