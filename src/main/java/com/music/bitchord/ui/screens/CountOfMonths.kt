package com.music.bitchord.ui.screens

import android.content.Context
import com.music.bitchord.R

/** "1 month", "3 months": the count the backup status lines show. */
internal fun countOfMonths(context: Context, n: Int): String =
    context.resources.getQuantityString(R.plurals.month_count, n, n)
