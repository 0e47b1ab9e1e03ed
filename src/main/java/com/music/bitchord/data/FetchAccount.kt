/*
 * Runs one account-menu request and parses its JSON into an Account.
 */
package com.music.bitchord.data

import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.Account

/** The signed-in account, parsed from the account menu. Throws when the
 *  response holds no account details. */
suspend fun account(): Account {
    val json = Innertube.accountMenu()
    // error() throws IllegalStateException, so callers get an Account or an exception, never null.
    return InnertubeParser.parseAccount(json)
        ?: error("No account details")
}
