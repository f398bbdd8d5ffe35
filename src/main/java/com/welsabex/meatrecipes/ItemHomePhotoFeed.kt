/*
 * Holds four mutable String properties, recipeid, imageurl, username and userphoto, all set at
 * construction.
 */
package com.welsabex.meatrecipes

class ItemHomePhotoFeed(var recipeid:String, var imageurl:String, var username:String, var userphoto:String)
