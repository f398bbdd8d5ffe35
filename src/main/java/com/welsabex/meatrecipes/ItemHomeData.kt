/*
 * Mutable holder for three strings: an image URL, title id and title.
 */
package com.welsabex.meatrecipes

class ItemHomeData(
    var imgurl: String,
    var titleid: String,
    var title: String
)
