package com.welsabex.meatrecipes

/**
 * Mutable holder for two strings: an image URL and a username.
 */
class ItemPhotoData(
    var imgurl: String,
    var username: String
)
