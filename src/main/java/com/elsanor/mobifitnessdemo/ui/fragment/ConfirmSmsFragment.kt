package com.elsanor.mobifitnessdemo.ui.fragment

import android.content.Intent

/** The SMS-code screen, outside this code: what its callers read of its result. */
class ConfirmSmsFragment {

    companion object {
        const val EXTRA_DATA = "extra_data"

        fun getExtraData(data: Intent?): String? = data?.getStringExtra(EXTRA_DATA)
    }
}
