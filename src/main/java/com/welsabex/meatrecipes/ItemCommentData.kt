package com.welsabex.meatrecipes

/**
 * Plain mutable holder of one comment's text, author details, photo link and approval status, all
 * strings.
 */
class ItemCommentData(
    var id: String,
    var recipeid: String,
    var msg: String,
    var photourl: String,
    var name: String,
    var email: String,
    var approvestatus: String
)
