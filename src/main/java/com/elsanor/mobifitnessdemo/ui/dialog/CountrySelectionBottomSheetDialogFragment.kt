/*
 * Lists Country.ALL as name plus prefix. The tapped entry's ISO code goes to the parent fragment
 * together with the tag the dialog was created with.
 */
package com.elsanor.mobifitnessdemo.ui.dialog

import android.app.AlertDialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.elsanor.mobifitnessdemo.R
import com.elsanor.mobifitnessdemo.ui.widgets.phone.Country

/** Lists the countries (in a plain dialog: Material isn't in the build) and hands the pick to the parent. */
class CountrySelectionBottomSheetDialogFragment : DialogFragment() {

    interface OnFragmentListener {
        fun onSingleChoiceDialogResult(tag: Int, isoCode: String)
    }

    /**
     * which indexes Country.ALL because the items are built from that list in the same order. A
     * parent that does not implement OnFragmentListener gets nothing.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?) = AlertDialog.Builder(requireContext())
        .setTitle(R.string.choose_country)
        .setItems(Country.ALL.map { "${it.name} ${it.phoneMask.prefix}" }.toTypedArray()) { _, which ->
            (parentFragment as? OnFragmentListener)
                ?.onSingleChoiceDialogResult(requireArguments().getInt("tag"), Country.ALL[which].isoCode)
        }
        .create()

    companion object {
        // The tag travels in the arguments so it survives recreation of the dialog.
        fun newInstance(tag: Int) = CountrySelectionBottomSheetDialogFragment().apply { arguments = bundleOf("tag" to tag) }
    }
}
