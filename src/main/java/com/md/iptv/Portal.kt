package com.md.iptv

/** Setup data of one portal; the fields after url default to empty. */
data class Portal(val id: String, val name: String, val type: String,
                  val url: String, val user: String = "", val pass: String = "",
                  val mac: String = "", val epgUrl: String = "",
                  val subStart: String = "", val fp: String = "")
