/*
 * Holds five string values named like the Field constants, each initially empty.
 */
package com.selralor.eclipsevpn.downloads

class OVPNInfo {
    enum class Field {
        OBFS,UDP,TCP,AUTH,ID
    }

    var obfs: String = ""
    var udp: String = ""
    var tcp: String = ""
    var auth: String = ""
    var id: String = ""
}
