/*
 * Defines the JSON model for server state: top-level settings plus nested update details, config
 * server entries and topic settings, with Moshi @Json annotations mapping JSON keys that differ
 * from property names. UpdateDetailsAdapter builds UpdateDetails by hand, reading scalar fields
 * directly. It turns each release-notes array into one tab-indented, newline-ended string per
 * language key, and skips unknown or null-valued properties.
 */
package com.selralor.eclipsevpn.downloads

import java.util.HashMap
import java.util.LinkedHashMap
import com.squareup.moshi.FromJson
import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

class ServerState {
    var enableJalteNoPadding: Boolean = false
    var lastSendDebugLogs: Long = 0L
    var lastConfigServerIPChanged = ""
    var minutesScatterOnPushNotification: Int = 120
    var minutesScatterBeforeExpiration: Int = 120
    var androidUpdateDetails: UpdateDetails = UpdateDetails()
    @Json(name = "bootstrapList")
    var configServers: Array<ConfigServer> = arrayOf()
    var topicConfig: TopicConfig = TopicConfig()
    var connectionOrder: String = "obfs,udp,tcp"
    var sniNames: Array<String> = arrayOf("github.githubassets.com", "www.google.com", "irangov.ir", "www.iribnews.ir")

    class UpdateDetails {
        class UpdateDetailsAdapter {
            /**
             * Consumes a JSON array of strings; each element becomes a tab-prefixed,
             * newline-terminated line, so ["Fixes","Speed"] gives "\tFixes\n\tSpeed\n" and an
             * empty array gives an empty string.
             */
            private fun readLines(input: JsonReader): String {
                val sb = StringBuilder()
                input.beginArray()
                while (input.hasNext()){
                    sb.append("\t")
                    sb.append(input.nextString())
                    sb.append("\n")
                }
                input.endArray()
                return sb.toString()
            }

            @FromJson
            fun fromJson(input: JsonReader, delegate: JsonAdapter<UpdateDetails>?): UpdateDetails {
                val updateDetails = UpdateDetails()
                input.beginObject()
                while(input.hasNext()){
                    val property = input.nextName()
                    when (property){
                        "url" -> updateDetails.url = input.nextString()
                        "latestVersion" -> updateDetails.latestVersion = input.nextString()
                        "latestVersionCode" -> updateDetails.latestVersionCode = input.nextInt()
                        "rollingMinVersionCode" -> updateDetails.rollingMinVersionCode = input.nextInt()
                        "lastUnexpiredVersionCode" -> updateDetails.lastUnexpiredVersionCode = input.nextInt()
                        "adoptionDeadline" -> updateDetails.adoptionDeadline = input.nextString()
                        "releaseNotes" -> {
                            // A null value is consumed without adding an entry, leaving the reader
                            // on the next name.
                            if (input.peek() == JsonReader.Token.NULL) {
                                input.skipValue()
                            }else{
                                // Plain releaseNotes is stored under en-releaseNotes, so if the
                                // JSON also has an en-releaseNotes property, whichever comes later
                                // overwrites the other.
                                updateDetails.releaseNotes["en-releaseNotes"] = readLines(input)
                            }
                        }
                        else -> {
                            if (property.endsWith("-releaseNotes")){
                                if (input.peek() == JsonReader.Token.NULL) {
                                    input.skipValue()
                                }else{
                                    // The key is cut at the first -releaseNotes and the suffix
                                    // re-added: fa-releaseNotes stays fa-releaseNotes, while
                                    // x-releaseNotes-releaseNotes becomes x-releaseNotes.
                                    updateDetails.releaseNotes[property.substring(
                                        0,
                                        property.indexOf("-releaseNotes")
                                    ) + "-releaseNotes"] = readLines(input)
                                }
                            } else {
                                // Unrecognized properties are skipped whole so the reader stays
                                // aligned for the next name.
                                input.skipValue()
                            }
                        }

                    }
                }
                input.endObject()
                return updateDetails
            }
        }
        var url: String = ""
        var latestVersion: String = ""
        // Keys keep the -releaseNotes suffix, such as en-releaseNotes.
        var releaseNotes: MutableMap<String,String> = HashMap()
        var adoptionDeadline: String = ""
        var rollingMinVersionCode: Int = 0
        var latestVersionCode: Int = 0
        var lastUnexpiredVersionCode: Int = 0
    }

    class ConfigServer {
        var lastCertificateChanged: Long = 0L
        var lastOVPNTemplateChanged: Long = 0L
        var uid: Int = 0
        var printName: String = ""
        var displayNames: MutableMap<String, String> = LinkedHashMap()
        var countryCode: String = ""
        var addressList: Array<String> = arrayOf()
        @Json(name = "addressList-obfs")
        var addressListObfs: Array<String> = arrayOf()
        var userAgent: String = ""
        var active: Boolean = false
    }

    class TopicConfig {
        var lastTopicRefresh: Long = 0L
        /**
         * Nullable, so readers must handle null as well as an empty list.
         */
        var topics: List<String>? = listOf()
    }
}
