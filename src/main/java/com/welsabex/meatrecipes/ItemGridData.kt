package com.welsabex.meatrecipes

/**
 * Plain mutable holder for one grid entry; the duration, calories and favourite count are kept as
 * strings, not numbers.
 */
class ItemGridData(
    var id: String,
    var imgurl: String,
    var recipename: String,
    var duration: String,
    var calories: String,
    var favcount: String
)
