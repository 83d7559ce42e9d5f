package com.selralor.eclipsevpn.logging

import java.util.UUID

/** The reference of the report in hand; null until asked for, and again once the logs are opened anew. */
@Volatile
private var currentReference: String? = null

/**
 * The reference of the problem report in hand, for the user to quote about it: made on the first
 * call and kept, so the metadata shown for review and the one uploaded carry the same one. The logs
 * are opened anew after a report is sent ([newIssueReference]), and the next report gets a new one.
 */
@Synchronized
fun internalLogCollector(): String =
    currentReference ?: UUID.randomUUID().toString().also { currentReference = it }

/** Starts a new report: the next [internalLogCollector] call makes a new reference. */
fun newIssueReference() {
    currentReference = null
}
