package com.welsabex.meatrecipes

/**
 * Plain mutable holder of four strings, pimgurl, pid, ptitle and pduration, with no behavior.
 */
class ItemHomePersonal(
    var pimgurl: String,
    var pid: String,
    var ptitle: String,
    var pduration: String
)
