/*
 * Holds three mutable String properties, ing, langing and imgurl, each required by the
 * constructor.
 */
package com.welsabex.meatrecipes

class ItemKitchenStoreData(var ing:String, var langing:String, var imgurl:String)
