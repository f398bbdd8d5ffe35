package com.welsabex.meatrecipes

/**
 * Mutable holder for five strings: id, name, username, user photo, image URL.
 */
class ItemHomeRecipeFeed(
    var id: String,
    var name: String,
    var username: String,
    var userphoto: String,
    var imageurl: String
)
