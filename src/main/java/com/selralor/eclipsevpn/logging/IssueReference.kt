package com.selralor.eclipsevpn.logging

import java.util.UUID

/** A new reference for one problem report, for the user to quote about it. */
fun internalLogCollector(): String = UUID.randomUUID().toString()
