/*
 * Holds one recipe's fields as mutable values, with every field except id stored as a String.
 */
package com.welsabex.meatrecipes

class RecipeData(var id: Int,
                 var name:String,
                 var imageurl:String,
                 var duration:String,
                 var ingrediants:String,
                 var directions:String,
                 var servings:String,
                 var calory:String,
                 var nutfacts:String)
